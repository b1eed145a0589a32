/*
 * A callback for an intent handed to an existing activity through onNewIntent.
 */
package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;

import galnofen.android.Callback;

public interface ActivityLifecycleOnNewIntentCallback extends Callback {
    void onNewIntent(Activity activity, Intent intent);
}
