package galnofen.android.impl.plugin.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin that is registered and on without an envars entry. Its settings fall back to
 * getDefaultEnvars() when the envars have none for it.
 */
public interface SystemPlugin extends Plugin {
    JSONObject getDefaultEnvars() throws JSONException;
}
