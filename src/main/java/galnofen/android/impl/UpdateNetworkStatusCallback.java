package galnofen.android.impl;

import galnofen.android.Callback;

/**
 * Told on the system channel once when the SDK starts and again whenever connectivity changes.
 */
public interface UpdateNetworkStatusCallback extends Callback {
    void onUpdateNetworkStatus(NetworkStatus status);
}
