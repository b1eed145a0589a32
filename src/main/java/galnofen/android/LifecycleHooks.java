package galnofen.android;

import android.app.Activity;
import android.os.Bundle;

import galnofen.android.impl.GalnofenServices;

/**
 * The host activity calls these from its own lifecycle methods. The first onCreate starts the SDK.
 */
public final class LifecycleHooks {
    private LifecycleHooks() {
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        GalnofenServices.start(activity).getActivityLifecycleHandler().onCreate(activity, savedInstanceState);
    }

    public static void onStart(Activity activity) {
        GalnofenServices.getInstance().getActivityLifecycleHandler().onStart(activity);
    }

    public static void onResume(Activity activity) {
        GalnofenServices.getInstance().getActivityLifecycleHandler().onResume(activity);
    }

    public static void onPause(Activity activity) {
        GalnofenServices.getInstance().getActivityLifecycleHandler().onPause(activity);
    }

    public static void onStop(Activity activity) {
        GalnofenServices.getInstance().getActivityLifecycleHandler().onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        GalnofenServices.getInstance().getActivityLifecycleHandler().onDestroy(activity);
    }

    /**
     * @return true if a callback consumed the back press, so the activity should not handle it.
     */
    public static boolean onBackPressed(Activity activity) {
        return GalnofenServices.getInstance().getActivityLifecycleHandler().onBackPressed(activity);
    }
}
