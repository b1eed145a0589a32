/*
 * Stand-in for Firebase Analytics (firebase-analytics is not served), an analytics service. It
 * logs each event to android.util.Log (tag "FirebaseAnalytics") and keeps it, as the service keeps
 * events on the device until upload, in the app's own SharedPreferences "firebase_analytics":
 * "events" is a JSON array of {"name", "params": {...}, "user_id"}, where a test can read what was
 * logged. See README, "Stand-ins (stubs/)".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void setUserId(String id) {
        Log.i(TAG, "Setting user id: " + id);
        prefs.edit().putString("user_id", id).apply();
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + ", params: " + params);
        try {
            JSONObject paramsJson = new JSONObject();
            if (params != null) {
                for (String key : params.keySet()) {
                    paramsJson.put(key, JSONObject.wrap(params.get(key)));
                }
            }
            JSONArray events = new JSONArray(prefs.getString("events", "[]"));
            events.put(new JSONObject()
                    .put("name", name)
                    .put("params", paramsJson)
                    .put("user_id", prefs.getString("user_id", null)));
            prefs.edit().putString("events", events.toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "Event not kept: " + name, e);
        }
    }
}
