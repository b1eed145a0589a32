/*
 * Supplies device and installation identifiers wrapped as DeviceIdentifier values. Most come from
 * the values JSON that ModvarsManager returns for a named key, and the serial number comes from
 * the context. The install id is resolved once and cached. It is looked up first in the store,
 * then migrated from an older store namespace, then read from an INSTALLATION file in the app's
 * files directory. If all of those fail, a random id is generated and saved.
 */
package galnofen.android.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import galnofen.android.DeviceIdentifier;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceIdentifiers {
    private static final String ID_NAME_ADVERTISING_ID = "advId";
    private static final String ID_NAME_ANDROID_ID = "androidId";
    private static final String ID_NAME_MAC_ADDRESS = "macAddress";
    private static final String ID_NAME_ODIN1 = "odin1";
    private static final String ID_NAME_OPENUDID = "openUDID";
    private static final String ID_NAME_PHONE_ID = "phoneId";
    private static final String INSTALLID_PREFKEY = "installId";
    private static final String OLD_STORE_NAMESPACE = "DeviceId";
    private static final String ID_NAME_INSTALL_ID = "installId";
    private static final Logger LOGGER = new Logger(DeviceIdentifiers.class);

    private Store store;
    private GalnofenContext context;
    private ModvarsManager modvarsManager;
    /**
     * Null until getInstallId succeeds; it stays null if resolution fails, so the next call tries
     * again.
     */
    private String installId;
    
    public DeviceIdentifiers(Store store, GalnofenContext context,
            ModvarsManager modvarsManager) {
            this.store = store;
            this.context = context;
            this.modvarsManager = modvarsManager;
    }
    
    /**
     * If there exists a (useful) installation file, this reads its installId and returns it.</br>
     * If no install id is present, returns null.
     */
    private String readInstallIdFromFile() {
        File root = context.getContext().getFilesDir();
        File file = new File(root, "INSTALLATION");
        try {
            // The canonical path is used only for logging, and failing to compute it does not stop
            // the lookup.
            LOGGER.d("searching for old installation file %s", file.getCanonicalPath());
        } catch (IOException e) {
            LOGGER.d(e);
        }
        if (!file.exists()) {
            return null;
        }
        RandomAccessFile f = null;
        byte[] bytes = null;
        try {
            f = new RandomAccessFile(file, "r");
            // The whole file is read into memory, with its length cast to int.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } catch (FileNotFoundException e) {
            LOGGER.d(e);
        } catch (IOException e) {
            LOGGER.d(e);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    LOGGER.d(e);
                }
            }
        }
        if(bytes==null)
            return null;
        // Decoded with the platform default charset.
        String jsonData = new String(bytes);
        JSONTokener t = new JSONTokener(jsonData);
        try {
            // An empty or whitespace-only file has no value and yields null.
            if (t.more()) {
                // A top-level value that is not an object throws ClassCastException, which is not
                // caught here; getInstallId's outer catch absorbs it.
                JSONObject json = (JSONObject) t.nextValue();
                // getString throws JSONException when the key is missing; that is logged and null
                // is returned.
                return json.getString("installId");
            }
        } catch (JSONException e) {
            LOGGER.e("Error parsing INSTALLATION file", e);
        }
        return null;
    }
    
    public DeviceIdentifier getAdvertisingId() {
        // Unlike the other getters, this walks the values with JsonHelper.traverse instead of
        // calling optString.
        return new DeviceIdentifier(DeviceIdentifier.Type.AdvertisingId, JsonHelper.traverse(
                this.modvarsManager.get("advertisingId").getValues(),
                ID_NAME_ADVERTISING_ID).asString());
    }

    public DeviceIdentifier getAndroidId() {
        // optString gives an empty string, not null, when the key is absent.
        return new DeviceIdentifier(DeviceIdentifier.Type.AndroidId, this.modvarsManager
                .get("androidId").getValues().optString("androidId"));
    }

    public DeviceIdentifier getInstallId() {
        if (installId == null) {
            String pref = null;
            try {
                pref = store.get(INSTALLID_PREFKEY, this);
                if (pref == null) {
                    // Tried only when the current store has no value, so an existing id is never
                    // replaced by the older one.
                    pref = store.migrateAndGet(INSTALLID_PREFKEY,
                            OLD_STORE_NAMESPACE, this);
                    if (pref == null) {
                        try {
                            pref = readInstallIdFromFile();
                            // The file result is saved even before the null check, and a generated
                            // id is saved afterwards if this was null.
                            store.save(INSTALLID_PREFKEY, pref, this);
                        } catch (Exception e) {
                            LOGGER.e(e);
                        }
                    }
                }
                if (pref == null) {
                    // A UUID in 8-4-4-4-12 form becomes 32 lowercase hex characters without
                    // dashes.
                    String uuid = UUID.randomUUID().toString()
                            .replace("-", "").toLowerCase();
                    pref = uuid;
                    store.save(INSTALLID_PREFKEY, uuid, this);
                }
            } catch (Exception e) {
                LOGGER.d(e);
            }
            installId = pref;
        }
        
        // The identifier may wrap null when every step failed.
        return new DeviceIdentifier(DeviceIdentifier.Type.InstallId, installId);
    }
    
    public DeviceIdentifier getMacAddress() {
        return new DeviceIdentifier(DeviceIdentifier.Type.MacAddress, this.modvarsManager
                .get("macAddress").getValues().optString("macAddress"));
    }
    
    public DeviceIdentifier getOdin1() {
        return new DeviceIdentifier(DeviceIdentifier.Type.Odin1, this.modvarsManager.get("odin1")
                .getValues().optString("odin1"));
    }
    
    public DeviceIdentifier getOpenUdid() {
        return new DeviceIdentifier(DeviceIdentifier.Type.OpenUdid, this.modvarsManager
                .get("openUDID").getValues().optString("openUDID"));
    }
    
    public DeviceIdentifier getSerialNo() {
        // Taken from the context rather than from ModvarsManager.
        return new DeviceIdentifier(DeviceIdentifier.Type.SerialNo, this.context.getSerialNo());
    }
    
    public DeviceIdentifier getTelephonyDeviceId() {
        return new DeviceIdentifier(DeviceIdentifier.Type.TelephonyDeviceId, this.modvarsManager
                .get("phoneId").getValues().optString("phoneId"));
    }

}
