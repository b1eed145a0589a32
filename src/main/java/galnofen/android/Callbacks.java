package galnofen.android;

import galnofen.android.impl.GalnofenServices;

/**
 * Adds the app's callbacks to the running SDK. An added object is called through every Galnofen
 * callback interface it implements, until it is removed.
 */
public final class Callbacks {
    private Callbacks() {
    }

    public static void add(Callback callback) {
        GalnofenServices.getInstance().getCallbackCenter().addCallback(callback);
    }

    public static void remove(Callback callback) {
        GalnofenServices.getInstance().getCallbackCenter().removeCallback(callback);
    }
}
