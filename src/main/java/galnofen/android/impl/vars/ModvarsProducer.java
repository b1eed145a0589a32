package galnofen.android.impl.vars;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Produces the values of one modvars (a named group of module variables) each time they are read.
 */
public abstract class ModvarsProducer {
    protected static final Logger LOGGER = new Logger(ModvarsProducer.class);

    /**
     * The manager this producer is registered with.
     */
    ModvarsManager manager;

    protected abstract String getName();

    protected abstract JSONObject produce() throws Exception;
}
