package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.Callback;

/**
 * The host activity's lifecycle. Every method does nothing unless overridden, so a callback
 * implements only the calls it wants.
 */
public interface ActivityLifecycleCallback extends Callback {
    default void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    default void onStart(Activity activity) {
    }

    default void onRestart(Activity activity) {
    }

    default void onResume(Activity activity) {
    }

    default void onPause(Activity activity) {
    }

    default void onStop(Activity activity) {
    }

    default void onDestroy(Activity activity) {
    }

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    default void onSaveInstanceState(Bundle outState) {
    }

    /**
     * @return true if the callback consumed the back press.
     */
    default boolean onBackPressed(Activity activity) {
        return false;
    }
}
