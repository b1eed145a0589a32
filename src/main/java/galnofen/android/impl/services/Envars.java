package galnofen.android.impl.services;

import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The environment variables: the bundle envars the app ships, overlaid by the envars the server
 * sends. The first server envars fire onEnvarsLoad, later ones onEnvarsUpdate, and a cargo that
 * differs from the one delivered before goes to every DetectEnvarsCargoChangeCallback.
 * A plugin's own envars sit under its name, at the top level or under galnofen.plugins.
 */
public class Envars {
    private static final Logger LOGGER = new Logger(Envars.class);

    private final CallbackCenter callbackCenter;
    private final JSONObject bundleEnvars;
    private volatile JSONObject envars;
    private boolean loaded;
    private String deliveredCargo;

    public Envars(GalnofenContext context, CallbackCenter callbackCenter) {
        this.callbackCenter = callbackCenter;
        JSONObject bundle;
        try {
            bundle = new JSONObject(context.getBundleEnvars());
        } catch (JSONException e) {
            LOGGER.e("Bundle envars are not valid JSON", e);
            bundle = new JSONObject();
        }
        this.bundleEnvars = bundle;
        this.envars = bundle;
    }

    public JSONObject getEnvars() {
        return envars;
    }

    /**
     * Overlays the server's envars on the bundle envars and tells the callbacks.
     */
    public void load(JSONObject serverEnvars) {
        boolean first;
        JSONObject cargo;
        synchronized (this) {
            try {
                // merging appends to the first input's arrays, so it gets a copy of the bundle
                envars = JsonHelper.mergeJSONObject(new JSONObject(bundleEnvars.toString()), serverEnvars);
            } catch (JSONException e) {
                LOGGER.e(e);
                return;
            }
            first = !loaded;
            loaded = true;
            cargo = envars.optJSONObject("cargo");
            if (cargo != null && cargo.toString().equals(deliveredCargo)) {
                cargo = null;
            } else if (cargo != null) {
                deliveredCargo = cargo.toString();
            }
        }
        EnvarsLifecycleCallback callback =
                callbackCenter.getCallbackOnSystemAndDefaultChannel(EnvarsLifecycleCallback.class);
        if (first) {
            callback.onEnvarsLoad();
        } else {
            callback.onEnvarsUpdate();
        }
        if (cargo != null) {
            callbackCenter.getCallbackOnSystemAndDefaultChannel(DetectEnvarsCargoChangeCallback.class)
                    .onDetectEnvarsCargoChange(cargo);
        }
    }

    public boolean hasEnvarsWithName(String name) {
        return envars.has(name) || JsonHelper.traverse(envars, "galnofen", "plugins", name).isExist();
    }

    public boolean hasJson(String name) {
        return getJson(name) != null;
    }

    /**
     * The object under the name, at the top level or under galnofen.plugins, or null.
     */
    public JSONObject getJson(String name) {
        JSONObject json = envars.optJSONObject(name);
        return json != null ? json : JsonHelper.traverse(envars, "galnofen", "plugins", name).asJSONObject(null);
    }
}
