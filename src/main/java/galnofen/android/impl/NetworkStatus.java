package galnofen.android.impl;

/**
 * Whether the device can reach the network, as the SDK tells it to UpdateNetworkStatusCallback.
 */
public class NetworkStatus {
    private final boolean online;

    public NetworkStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
