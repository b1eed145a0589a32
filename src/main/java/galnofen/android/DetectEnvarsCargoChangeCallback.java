package galnofen.android;

import org.json.JSONObject;

/**
 * Gets the "cargo" object of the envars whenever loaded envars carry a cargo that differs from the
 * one delivered before.
 */
public interface DetectEnvarsCargoChangeCallback extends Callback {
    void onDetectEnvarsCargoChange(JSONObject cargo);
}
