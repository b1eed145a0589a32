package com.priteren.google.ffwallet;

import android.app.Application;

/**
 * Test-only Application (robolectric.properties): does the part of the app's start that Android
 * does and Robolectric leaves out. Android creates the manifest's content providers before the
 * Application's onCreate; Robolectric does not, so Firebase's init provider is created here.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        getContentResolver().acquireContentProviderClient(
                "com.outblaze.google.stargirlrun.firebaseinitprovider").close();
        super.onCreate();
    }
}
