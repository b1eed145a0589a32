/*
 * Stand-in for Firebase Remote Config (firebase-config is not served), a settings service. It
 * keeps the in-app defaults, read from an XML resource
 * (<defaultsMap><entry><key/><value/></entry></defaultsMap>), in the app's own SharedPreferences
 * "firebase_remote_config" (of the app FirebaseInitProvider registered). No config server holds
 * values for this app, so a fetch succeeds with nothing new and activation finds nothing to
 * activate. See README, "Stand-ins (stubs/)".
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class FirebaseRemoteConfig {
    private final Context context;
    private final SharedPreferences prefs;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE);
    }

    public static FirebaseRemoteConfig getInstance() {
        return new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
    }

    public void setDefaults(int resourceId) {
        SharedPreferences.Editor defaults = prefs.edit();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.putString("default:" + key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Defaults resource cannot be read", e);
        } finally {
            parser.close();
        }
        defaults.apply();
    }

    /** The server has no values for this app, so the fetch succeeds with nothing new. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing is activated: the defaults stay in force. */
    public boolean activateFetched() {
        return false;
    }
}
