package galnofen.android;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import galnofen.android.appevent.AppEvents;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.impl.GalnofenServices;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerApisTest {
    private BackendServer server;

    /**
     * Serves as both the envars-change and the app-event callback: it keeps the latest cargo, and
     * records each event as its type followed by the text of its property map.
     */
    static class Recorder implements DetectEnvarsCargoChangeCallback, ReportAppEventCallback {
        final List<String> events = new ArrayList<>();
        JSONObject cargo;

        @Override
        public void onDetectEnvarsCargoChange(JSONObject cargo) {
            this.cargo = cargo;
        }

        @Override
        public void onReportAppEvent(String eventType, Map<String, String> eventProps, Activity activity,
                                     CallbackContext callbackContext) {
            // A Map prints as braces around key=value pairs, so level_up with level 3 becomes
            // level_up{level=3} and an event without properties ends in {}.
            events.add(eventType + eventProps);
        }
    }

    @Before
    public void setUp() {
        server = TestSdk.startWithServer();
    }

    private Recorder waitForInit() {
        final Recorder recorder = new Recorder();
        Callbacks.add(recorder);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Init counts as done once the SDK reports its own galnofen:initDone event with no
                // properties.
                return recorder.events.contains("galnofen:initDone{}");
            }
        });
        return recorder;
    }

    @Test
    public void sdkStartIsAcknowledgedAndLoadsTheServersEnvars() throws Exception {
        Recorder recorder = waitForInit();
        assertEquals(server.getBaseUrl() + "/wheels/", recorder.cargo.getString("fortuneWheelConfigsBaseUrl"));
        assertEquals("gp_wheels.json", recorder.cargo.getString("fortuneWheelManifestName"));
        assertTrue(server.getRequests("init").get(0).getJSONObject("params").has("newInstall"));
        assertTrue(GalnofenServices.getInstance().getAppTracker().isNewInstallAck());

        // The acknowledged install sends no newInstall when the app starts again.
        TestSdk.reset();
        // Static SDK state was dropped but stored preferences remain, so this start behaves as a
        // later run of the same install.
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        waitForInit();
        assertEquals(2, server.getRequests("init").size());
        assertFalse(server.getRequests("init").get(1).getJSONObject("params").has("newInstall"));
    }

    static class ApiResult implements InvokeCustomApiCallback {
        JSONObject result;
        GalnofenException error;
        /**
         * invoke polls this flag to know the asynchronous call has finished.
         */
        boolean called;

        @Override
        public void onInvokeCustomApi(String apiName, JSONObject result, CallbackContext callbackContext,
                                      GalnofenException error) {
            this.result = result;
            this.error = error;
            called = true;
        }
    }

    private ApiResult invoke(String name, JSONObject params) {
        final ApiResult callback = new ApiResult();
        // The call runs asynchronously and its callback fires later, so the helper idles the main
        // looper until the callback has run.
        CustomApis.invokeApi(name, params).setCallback(callback).execute();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callback.called;
            }
        });
        return callback;
    }

    @Test
    public void customApisReachTheServerAndUnknownOnesFail() throws Exception {
        server.addCustomApi("ext_echo", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws JSONException {
                return new JSONObject().put("echo", params.getString("text"));
            }
        });
        ApiResult ok = invoke("ext_echo", new JSONObject().put("text", "hi"));
        assertNull(ok.error);
        assertEquals("hi", ok.result.getString("echo"));

        ApiResult unknown = invoke("ext_missing", new JSONObject());
        // The server's error code appears in the exception message, which also serves as the
        // assertion message.
        assertTrue(unknown.error.getMessage(), unknown.error.getMessage().contains("UNKNOWN_API"));
        // A failed call still delivers an empty result object, not null.
        assertEquals(0, unknown.result.length());
    }

    @Test
    public void appEventsAreRecordedByTheServerAndReachTheCallbacks() throws Exception {
        Recorder recorder = waitForInit();
        Activity activity = Robolectric.buildActivity(ImmersiveActivity.class).create().get();
        // The same event twice in a row: both are recorded.
        AppEvents.report("level_up", activity).addParameter("level", "3").execute();
        AppEvents.report("level_up", activity).addParameter("level", "3").execute();

        // The server files app events by installation id, so the id is read in order to query
        // them.
        final String installId = DeviceIdentifiers.getInstallationId().getId();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two identical reports in a row must both arrive; neither is dropped as a repeat.
                return server.getAppEvents(installId).size() == 2;
            }
        });
        JSONObject event = server.getAppEvents(installId).get(0);
        assertEquals("level_up", event.getString("type"));
        assertEquals("3", event.getJSONObject("params").getString("level"));
        // The callback saw the event with its property, in the type-plus-map form the recorder
        // builds.
        assertTrue(recorder.events.contains("level_up{level=3}"));
    }
}
