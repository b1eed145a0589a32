package galnofen.android.impl.services;

import galnofen.android.impl.util.JsonHelper;

/**
 * Which device identifiers the envars let the SDK collect (galnofen.deviceIdentifiers).
 */
public class DeviceIdentifierConfig {
    private final Envars envars;

    public DeviceIdentifierConfig(Envars envars) {
        this.envars = envars;
    }

    public boolean shouldEnableAdvertisingId() {
        return JsonHelper.traverse(envars.getEnvars(), "galnofen", "deviceIdentifiers", "advertisingId")
                .asBoolean(true);
    }
}
