package galnofen.android.impl.plugin;

import android.os.Handler;
import android.os.Looper;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.services.Envars;

/**
 * What every plugin is handed: the SDK's context and services, and a handler on the main looper.
 */
public class PluginContext {
    private final GalnofenContext galnofenContext;
    private final GalnofenServices galnofenServices;
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    /**
     * @param moduleManager the SDK's modules; no plugin asks for them yet
     */
    public PluginContext(GalnofenContext galnofenContext, GalnofenServices galnofenServices,
                         ModuleManager moduleManager) {
        this.galnofenContext = galnofenContext;
        this.galnofenServices = galnofenServices;
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public GalnofenServices getGalnofenServices() {
        return galnofenServices;
    }

    public Envars getEnvars() {
        return galnofenServices.getEnvars();
    }

    public Handler getCallbackHandler() {
        return callbackHandler;
    }
}
