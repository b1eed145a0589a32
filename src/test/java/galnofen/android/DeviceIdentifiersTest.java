package galnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.services.DeviceIdentifierConfig;
import galnofen.android.impl.vars.GoogleAdvertisingIDModvarsProducer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifiersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BackendServer.get().reset();
        TestSdk.reset();
    }

    /**
     * Driving only onCreate of the app's activity is enough to bring the SDK up.
     */
    private static void startSdk() {
        Robolectric.buildActivity(ImmersiveActivity.class).create();
    }

    @Test
    public void installationIdIsNewAndKeptAcrossSdkStarts() {
        startSdk();
        String id = DeviceIdentifiers.getInstallationId().getId();
        // The id must be 32 lowercase hex characters; it is also the assertion message, so a
        // failure shows the value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));

        // Only the static SDK state is dropped; the app's files and preferences survive, so the
        // second start must find and reuse the stored id.
        TestSdk.reset();
        startSdk();
        assertEquals(id, DeviceIdentifiers.getInstallationId().getId());
    }

    @Test
    public void legacyInstallationFileIsTakenOver() throws IOException {
        // The legacy file is written before the SDK starts and holds JSON with an installId key.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "INSTALLATION"));
        out.write("{\"installId\":\"legacy0123456789\"}".getBytes("UTF-8"));
        out.close();
        startSdk();
        assertEquals("legacy0123456789", DeviceIdentifiers.getInstallationId().getId());
    }

    @Test
    public void installIdUnderTheOldStoreNamespaceIsMigrated() {
        app.getSharedPreferences("galnofen.DeviceId", Context.MODE_PRIVATE).edit()
                .putString("installId", "olderstoreinstallid").commit();
        startSdk();
        assertEquals("olderstoreinstallid", DeviceIdentifiers.getInstallationId().getId());
        // After the migration the old namespace no longer holds the key, so the value is moved
        // rather than copied.
        assertNull(app.getSharedPreferences("galnofen.DeviceId", Context.MODE_PRIVATE)
                .getString("installId", null));
    }

    @Test
    public void advertisingIdIsReadFromTheAdvertisingIdModvars() throws Exception {
        startSdk();
        GalnofenServices services = GalnofenServices.getInstance();
        GoogleAdvertisingIDModvarsProducer producer =
                new GoogleAdvertisingIDModvarsProducer(new DeviceIdentifierConfig(services.getEnvars()));
        producer.setAdvertisingId("ad-id-42");
        services.getModvarsManager().register(producer);
        assertEquals("ad-id-42", DeviceIdentifiers.getAdvertisingId().getId());

        // Envars that turn the advertising id off leave it out.
        services.getEnvars().load(new JSONObject(
                "{\"galnofen\":{\"deviceIdentifiers\":{\"advertisingId\":false}}}"));
        // Envars loaded into the running services take effect on the next read, without restarting
        // the SDK.
        assertNull(DeviceIdentifiers.getAdvertisingId().getId());
    }
}
