package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

/**
 * Told whenever a callback is added to or removed from any channel.
 */
public interface CallbackChangeCallback extends Callback {
    void onCallbackAdd(Callback callback);

    void onCallbackRemove(Callback callback);
}
