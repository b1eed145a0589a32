/*
 * Lazily created singleton over the app's SharedPreferences. It returns the fortune wheel config
 * base URL and manifest file name, falling back to built-in defaults when nothing is stored.
 */
package com.priteren.google.ffwallet;

import android.content.Context;
import android.content.SharedPreferences;

import com.outblaze.google.stargirlrun.R;

public class WheelConfigPrefs {

    private static final String KEY_FORTUNE_WHEEL_CONFIGS_BASE_URL = "fortuneWheelConfigsBaseUrl";
    private static final String DEFAULT_FORTUNE_WHEEL_CONFIGS_BASE_URL =
            "https://s3-ap-northeast-1.amazonaws.com/wheel-configs.example/";
    private static final String KEY_FORTUNE_WHEEL_MANIFEST_NAME = "fortuneWheelManifestName";
    private static final String DEFAULT_FORTUNE_WHEEL_MANIFEST_NAME = "gp_wheels.json";

    private static WheelConfigPrefs instance;

    private SharedPreferences prefs;

    private WheelConfigPrefs(Context context) {
        // The file name comes from a string resource, and MODE_PRIVATE keeps the file to this app.
        this.prefs = context.getSharedPreferences(
                context.getString(R.string.shared_pref_key),
                Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so all threads share one instance. Only the first caller's context is used.
     */
    public static synchronized WheelConfigPrefs getInstance(Context mContext) {
        if (instance == null) {
            instance = new WheelConfigPrefs(mContext);
        }
        return instance;
    }

    String getConfigsBaseUrl() {
        return prefs.getString(KEY_FORTUNE_WHEEL_CONFIGS_BASE_URL,
                DEFAULT_FORTUNE_WHEEL_CONFIGS_BASE_URL);
    }

    String getManifestName() {
        return prefs.getString(KEY_FORTUNE_WHEEL_MANIFEST_NAME,
                DEFAULT_FORTUNE_WHEEL_MANIFEST_NAME);
    }

}
