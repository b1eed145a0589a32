package galnofen.android;

/**
 * One identifier of this device or install. The id may be null when it is not known.
 */
public class DeviceIdentifier {
    public enum Type {
        AdvertisingId, AndroidId, InstallId, MacAddress, Odin1, OpenUdid, SerialNo, TelephonyDeviceId
    }

    private final Type type;
    private final String id;

    public DeviceIdentifier(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
