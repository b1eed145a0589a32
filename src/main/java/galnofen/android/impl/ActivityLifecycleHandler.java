/*
 * Receives activity lifecycle events forwarded from the host and tracks the current activity, its
 * saved state and a coarse lifecycle state. Each event is fanned out to ActivityLifecycleCallback
 * implementations that the callback center gathers from the default and system channels. Because
 * it registers itself with the callback center, it also sees callbacks added later. A
 * LateActivityLifecycleCallback added while the activity is created, started or resumed has the
 * missed events replayed at once; otherwise it waits in a deferred set until the next onCreate,
 * onStart or onResume. Most entry points then re-check this process's importance and report
 * foreground or background transitions to AppLifecycleCallback.
 */
package galnofen.android.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import galnofen.android.AppLifecycleCallback;
import galnofen.android.Callback;
import galnofen.android.impl.callback.proxy.DefaultProxyInvocationHandler;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleOnNewIntentCallback;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.util.Logger;

public class ActivityLifecycleHandler implements CallbackChangeCallback {

    private static final Logger log = new Logger(ActivityLifecycleHandler.class);
    private final ActivityManager activityManager;
    /**
     * Bundle from the last onCreate, kept so that a replayed onCreate hands late callbacks the
     * same saved state.
     */
    private Bundle currentSavedInstanceState;

    private Activity currentActivity;

    /**
     * Starts at NONE; only CREATED, STARTED and RESUMED cause late callbacks to be replayed rather
     * than deferred.
     */
    private ActivityState currentActivityState;

    /**
     * Insertion order fixes the replay order, and the set ignores a callback registered twice.
     */
    private final Set<ActivityLifecycleCallback> deferredActivityLifecycleCallbacks;

    /**
     * Importance seen on the previous lookup; starting at 0 means the first lookup reports a
     * transition unless the importance is 0.
     */
    private int lastImportance = 0;

    private GalnofenServices services;

    public ActivityLifecycleHandler(GalnofenServices services,
            GalnofenContext context) {
        // getSystemService may give null, which refreshForegroundState checks before use.
        activityManager = (ActivityManager) context.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        this.services = services;

        this.deferredActivityLifecycleCallbacks = new LinkedHashSet<ActivityLifecycleCallback>();
        // With an Activity context, that activity is the current one even before any onCreate
        // arrives.
        if (context.getContext() instanceof Activity) {
            this.currentActivity = (Activity) context.getContext();
        }
        this.currentActivityState = ActivityState.NONE;

        // Registration is what makes onCallbackAdd and onCallbackRemove run for callbacks added
        // later.
        services.getCallbackCenter().addCallback(this);
    }

    /**
     * Builds a callback on every call, so callbacks added or removed in between are picked up; the
     * deferred set is passed as a copy, so clearing it afterwards does not change the list already
     * handed over.
     */
    private ActivityLifecycleCallback getCallback() {
        final List channels = new ArrayList();
        channels.add(this.services.getCallbackCenter().getChannelManager()
                .getDefaultChannel());
        channels.add(this.services.getCallbackCenter().getChannelManager()
                .getSystemChannel());

        final List<ActivityLifecycleCallback> specilizedCallbacks = new ArrayList<ActivityLifecycleCallback>(
                this.deferredActivityLifecycleCallbacks);

        return this.services
                .getCallbackCenter().getCallback(
                        ActivityLifecycleCallback.class, channels, null,
                        specilizedCallbacks);
    }

    /**
     * onNewIntent is handled separately from the rest of the lifecycle
     * handling and carries no internal state.
     * 
     * @return The associated callback with onNewIntent responsibilities.
     */
    private ActivityLifecycleOnNewIntentCallback getOnNewIntentCallback() {
        return services.getCallbackCenter().getCallback(
                ActivityLifecycleOnNewIntentCallback.class,
                services.getCallbackCenter().getChannelManager()
                        .getDefaultChannel(),
                services.getCallbackCenter().getChannelManager()
                        .getSystemChannel());
    }

    /**
     * Replays the current lifecycle state to the deferred late activity
     * lifecycle callbacks, then forgets them.
     */
    private void handleDeferredLifeCyleCallbacks() {
        // Relies on currentActivityState having been set by the caller first; during onStart, for
        // example, each deferred callback receives onCreate followed by onStart.
        for (final ActivityLifecycleCallback callback : deferredActivityLifecycleCallbacks) {
            replayLifeCycleEvents(callback);
        }

        // Clearing means each deferred callback is replayed at most once.
        this.deferredActivityLifecycleCallbacks.clear();
    }

    /**
     * Looks up this process among the running app processes and notifies the
     * app lifecycle callbacks when its importance has changed. If the running
     * processes are unavailable, the app is reported as in foreground.
     */
    private synchronized void refreshForegroundState() {
        List<RunningAppProcessInfo> activityList = null;
        // A null list, from a missing ActivityManager or a null result, falls through to the else
        // branch.
        if (activityManager != null) {
            activityList = activityManager.getRunningAppProcesses();
        }

        if (activityList != null) {
            for (final RunningAppProcessInfo info : activityList) {
                // Only this process's entry matters; the loop ends once it is found.
                if (info.pid == android.os.Process.myPid()) {
                    // Callbacks fire only on a change, so repeated events in the same state do not
                    // re-notify.
                    if (lastImportance != info.importance) {
                        // Only exactly IMPORTANCE_FOREGROUND counts as foreground; every other
                        // importance level is reported as background.
                        switch (info.importance) {
                        case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            services.getCallbackCenter()
                                    .getCallbackOnSystemAndDefaultChannel(
                                            AppLifecycleCallback.class)
                                    .onAppEnterForeground();
                            break;
                        default:
                            services.getCallbackCenter()
                                    .getCallbackOnSystemAndDefaultChannel(
                                            AppLifecycleCallback.class)
                                    .onAppEnterBackground();
                            break;
                        }
                    }

                    lastImportance = info.importance;
                    break;
                }
            }
        } else {
            // Without process information the app is reported as foreground on every call, and
            // lastImportance is left untouched.
            services.getCallbackCenter()
                    .getCallbackOnSystemAndDefaultChannel(
                            AppLifecycleCallback.class).onAppEnterForeground();
        }
    }

    private void replayLifeCycleEvents(final ActivityLifecycleCallback callback) {
        // Replays from onCreate up to the current state. RESUMED yields onCreate, onStart,
        // onResume using the stored activity and bundle. NONE, PAUSED, STOPPED and DESTROYED
        // replay nothing.
        switch (currentActivityState) {
        case CREATED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            break;
        case STARTED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            callback.onStart(currentActivity);
            break;
        case RESUMED:
            callback.onCreate(currentActivity, currentSavedInstanceState);
            callback.onStart(currentActivity);
            callback.onResume(currentActivity);
            break;
        default:
            break;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Passes the activity result to the registered lifecycle callbacks.
     * 
     * @param activity
     *            the associated activity.
     * @param requestCode
     *            the request code of the result.
     * @param resultCode
     *            the result code.
     * @param data
     *            the result data.
     */
    public void onActivityResult(final Activity activity,
            final int requestCode, final int resultCode, final Intent data) {
        getCallback().onActivityResult(activity, requestCode, resultCode, data);
        refreshForegroundState();
    }

    @SuppressWarnings("unchecked")
    /**
     * Exceptions thrown by a callback are logged and do not stop the other callbacks.
     * 
     * @param activity the associated activity.
     * @return true if it will consume the backpressed action.
     */
    public boolean onBackPressed(final Activity activity) {
        // Unwraps the proxy so that each callback is called individually; this needs getCallback
        // to return a java.lang.reflect.Proxy whose handler is a DefaultProxyInvocationHandler.
        final DefaultProxyInvocationHandler handler = (DefaultProxyInvocationHandler) Proxy
                .getInvocationHandler(getCallback());
        boolean eat = false;
        // No early exit: every callback is called, and the result is their OR. Results of false,
        // true and false give true after all three have run.
        for (final ActivityLifecycleCallback callback : (Set<ActivityLifecycleCallback>) handler.getCallbacks()) {
            try {
                if (callback.onBackPressed(activity)) {
                    eat = true;
                }
            } catch (final Exception e) {
                log.d("Failed to handle onBackPressed.", e);
            }
        }

        return eat;
    }

    @Override
    public void onCallbackAdd(final Callback callback) {
        // Only late callbacks get replay handling; any other callback is ignored here.
        if (callback instanceof LateActivityLifecycleCallback) {
            switch (currentActivityState) {
            case CREATED:
            case STARTED:
            case RESUMED:
                replayLifeCycleEvents((LateActivityLifecycleCallback) callback);
                break;
            default:
                // NONE, PAUSED, STOPPED and DESTROYED defer the callback, so one added while
                // paused waits for the next onStart or onResume.
                deferredActivityLifecycleCallbacks
                        .add((LateActivityLifecycleCallback) callback);
                break;
            }
        }
    }

    @Override
    public void onCallbackRemove(final Callback callback) {
        if (callback instanceof LateActivityLifecycleCallback) {
            // Keeps a removed callback from being replayed later; callbacks that were never
            // deferred are unaffected.
            deferredActivityLifecycleCallbacks
                    .remove(callback);
        }
    }

    /**
     * State is stored before dispatch, so the deferred replay and any late callback registered
     * during dispatch see CREATED.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.currentActivity = activity;
        this.currentSavedInstanceState = savedInstanceState;
        this.currentActivityState = ActivityState.CREATED;
        getCallback().onCreate(activity, savedInstanceState);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState();
    }

    /**
     * The current activity is kept and no foreground check is made, so the last reported
     * foreground state stays as it was.
     */
    public void onDestroy(Activity activity) {
        this.currentActivityState = ActivityState.DESTROYED;
        getCallback().onDestroy(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        getOnNewIntentCallback().onNewIntent(activity, intent);
    }

    public void onPause(Activity activity) {
        this.currentActivityState = ActivityState.PAUSED;
        getCallback().onPause(activity);
        refreshForegroundState();
    }

    public void onRestart(Activity activity) {
        // A restart goes straight to STARTED, which is also the state a replay would use from
        // here.
        this.currentActivityState = ActivityState.STARTED;
        getCallback().onRestart(activity);
        refreshForegroundState();
    }

    public void onResume(Activity activity) {
        // Updates the current activity as onCreate does, so a replay after a resume uses the
        // resumed activity.
        this.currentActivity = activity;
        this.currentActivityState = ActivityState.RESUMED;
        getCallback().onResume(activity);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState();
    }

    /**
     * Dispatch only; neither the state nor the stored bundle changes.
     */
    public void onSaveInstanceState(Bundle outState) {
        getCallback().onSaveInstanceState(outState);
    }

    public void onStart(Activity activity) {
        this.currentActivityState = ActivityState.STARTED;
        getCallback().onStart(activity);
        handleDeferredLifeCyleCallbacks();
        refreshForegroundState();
    }

    public void onStop(Activity activity) {
        this.currentActivityState = ActivityState.STOPPED;
        getCallback().onStop(activity);
        refreshForegroundState();
    }

    private enum ActivityState {
        NONE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED,
    }
}
