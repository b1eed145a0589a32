/*
 * Stand-in for Firebase's app (firebase-common is not served): it holds the app Context that
 * FirebaseInitProvider hands in when the app starts, for the Firebase stand-ins that take no
 * Context. See README, "Stand-ins (stubs/)".
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Called at each app start; the latest start's app is the one in use. */
    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: is FirebaseInitProvider"
                    + " declared in the manifest?");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
