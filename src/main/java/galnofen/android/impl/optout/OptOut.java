/*
 * Keeps one cached opt-out flag, locationTracking, read from envars with false when absent; on
 * each envars load or update it rereads the flag and notifies only when the value flips.
 */
package galnofen.android.impl.optout;

import galnofen.android.impl.OptOutChangeCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user opted out of, as the envars say (galnofen.optOut). A change is told to every
 * OptOutChangeCallback.
 */
public class OptOut implements EnvarsLifecycleCallback {
    private final Envars envars;
    private final CallbackCenter callbackCenter;
    /**
     * Compared with each reread, so unchanged envars send no notification; toJson reports this
     * cached value.
     */
    private boolean optOutLocationTracking;

    public OptOut(Envars envars, CallbackCenter callbackCenter) {
        this.envars = envars;
        this.callbackCenter = callbackCenter;
        // Read at construction, so a first load that keeps the same value notifies no one.
        this.optOutLocationTracking = readLocationTracking();
    }

    private boolean readLocationTracking() {
        return JsonHelper.traverse(envars.getEnvars(), "galnofen", "optOut", "locationTracking").asBoolean(false);
    }

    public boolean isOptOutLocationTracking() {
        return optOutLocationTracking;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("locationTracking", optOutLocationTracking);
    }

    @Override
    public void onEnvarsLoad() {
        // A load is handled like an update: compare, then notify only on change.
        onEnvarsUpdate();
    }

    @Override
    public void onEnvarsUpdate() {
        boolean locationTracking = readLocationTracking();
        // For example, envars going from no optOut entry (false) to locationTracking true set the
        // field and send one onOptOutChange; a later update still true sends none.
        if (locationTracking != optOutLocationTracking) {
            optOutLocationTracking = locationTracking;
            callbackCenter.getCallbackOnSystemAndDefaultChannel(OptOutChangeCallback.class).onOptOutChange();
        }
    }
}
