package galnofen.android;

import galnofen.android.impl.GalnofenServices;

/**
 * The app's view of the device identifiers of the running SDK (started by the first
 * LifecycleHooks.onCreate).
 */
public final class DeviceIdentifiers {
    private DeviceIdentifiers() {
    }

    public static DeviceIdentifier getAdvertisingId() {
        return GalnofenServices.getInstance().getDeviceIdentifiers().getAdvertisingId();
    }

    public static DeviceIdentifier getInstallationId() {
        return GalnofenServices.getInstance().getDeviceIdentifiers().getInstallId();
    }
}
