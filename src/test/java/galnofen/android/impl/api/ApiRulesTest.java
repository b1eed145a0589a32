package galnofen.android.impl.api;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.util.concurrent.Callable;

import galnofen.android.TestSdk;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.handlers.BaseApiHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    /**
     * A loopback URL that the tests use as a route requests cannot get through.
     */
    private static final String DEAD = "http://127.0.0.1:9/galnofen/api";

    private BackendServer server;

    /**
     * Captures the Api and payload handed to either the response or the failure path, for the
     * method name it is built with.
     */
    static class Outcome extends BaseApiHandler {
        final String method;
        /**
         * These fields are volatile so that values written by the thread running the handler are
         * seen by the test thread polling in waitFor.
         */
        volatile Api api;
        volatile ApiPayload payload;
        volatile boolean failed;

        Outcome(String method) {
            this.method = method;
        }

        @Override
        public String getApiMethod() {
            return method;
        }

        @Override
        public void handleResponse(Api api, ApiPayload payload) {
            this.api = api;
            this.payload = payload;
        }

        @Override
        public void handleFailure(Api api, ApiPayload payload) {
            failed = true;
            // Failure stores api and payload too, so waitForOutcome, which polls payload, ends on
            // either outcome.
            handleResponse(api, payload);
        }
    }

    @Before
    public void setUp() {
        server = TestSdk.startWithServer();
        // Every test starts only after the SDK has sent its first initPhase2 request.
        waitForInit(1);
    }

    private void waitForInit(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is compared for equality, so waitForInit(2) waits for the second
                // start's request.
                return server.getRequests("initPhase2").size() == count;
            }
        });
    }

    private static void waitForOutcome(final Outcome outcome) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.payload != null;
            }
        });
    }

    @Test
    public void methodRouteWinsAndFailuresMoveOnToTheNextUrlUntilAttemptsRunOut() throws Exception {
        server.addCustomApi("ext_a", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws JSONException {
                return new JSONObject().put("ok", true);
            }
        });
        ApiManager manager = GalnofenServices.getInstance().getApiManager();
        // The route config maps each method name to a list of URLs, with _ as the fallback for
        // unlisted methods; ext_a tries the dead URL first and the live server second.
        manager.updateApiRouteConfig(new JSONObject("{\"apis\":{"
                + "\"ext_a\":{\"urls\":[\"" + DEAD + "\",\"" + server.getBaseUrl() + "/galnofen/api\"]},"
                + "\"_\":{\"urls\":[\"" + DEAD + "\"]}}}"));

        Outcome routed = new Outcome("ext_a");
        manager.execute(routed, new JSONObject());
        waitForOutcome(routed);
        assertFalse(routed.failed);
        // The handler sees the second URL, which shows the dead one failed and the manager moved
        // on.
        assertEquals(server.getBaseUrl() + "/galnofen/api", routed.api.getUrl());
        assertTrue(routed.payload.getApiParams().getParamTraverse("ok").asBoolean());

        // Without a route of its own a method takes the default one, here dead: after its two
        // retries it fails with the transport's error.
        Outcome defaulted = new Outcome("ext_b");
        manager.execute(defaulted, new JSONObject());
        waitForOutcome(defaulted);
        assertTrue(defaulted.failed);
        assertEquals(DEAD, defaulted.api.getUrl());
        // No attempts are left once the dead default route's retries are spent.
        assertEquals(0, defaulted.payload.getRetry().getAttemptsRemaining());
        // The dead URL never let the request reach the server.
        assertTrue(server.getRequests("ext_b").isEmpty());
    }

    @Test
    public void serverErrorsFailWithoutRetryAndKeepTheirResult() throws Exception {
        server.addCustomApi("ext_refuse", new BackendServer.CustomApi() {
            @Override
            public JSONObject call(String installId, JSONObject params) throws BackendServer.ApiError, JSONException {
                throw new BackendServer.ApiError("REFUSED", "no", new JSONObject().put("left", 2));
            }
        });
        Outcome outcome = new Outcome("ext_refuse");
        GalnofenServices.getInstance().getApiManager().execute(outcome, new JSONObject());
        waitForOutcome(outcome);
        assertTrue(outcome.failed);
        // The error message joins code and message with a colon, as in REFUSED: no.
        assertEquals("REFUSED: no", outcome.payload.getError().getMessage());
        assertEquals(2, outcome.payload.getApiParams().getParamTraverse("left").asInt());
        // A single request shows the server error was not retried.
        assertEquals(1, server.getRequests("ext_refuse").size());
    }

    @Test
    public void initSendsPluginsDeviceInstallAndUpgrade() throws Exception {
        JSONObject first = server.getRequests("init").get(0).getJSONObject("params");
        assertTrue(first.has("plugins"));
        assertTrue(first.has("firstInstallTime"));
        assertTrue(first.has("newInstall"));
        assertFalse(first.has("upgradeInstall"));
        JSONObject device = first.getJSONObject("header").getJSONObject("device");
        // The device header carries the same install id as the request itself.
        assertEquals(server.getRequests("init").get(0).getString("installId"), device.getString("installId"));
        assertTrue(device.has("model"));

        // A start on another app version than the last one is an upgrade.
        Context app = RuntimeEnvironment.getApplication();
        // The history is a JSON array of version strings in the tracker's preferences; here it
        // holds only the earlier version 0.9 (1).
        app.getSharedPreferences("galnofen.AppTracker", Context.MODE_PRIVATE).edit()
                .putString("versionHistory", "[\"0.9 (1)\"]").commit();
        TestSdk.reset();
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        waitForInit(2);
        JSONObject second = server.getRequests("init").get(1).getJSONObject("params");
        assertFalse(second.has("newInstall"));
        assertTrue(second.has("lastUpdateTime"));
        // The upgrade list has two entries, with the stored earlier version first.
        assertEquals(2, second.getJSONArray("upgradeInstall").length());
        assertEquals("0.9 (1)", second.getJSONArray("upgradeInstall").getString(0));
        assertTrue(second.has("optOut"));
    }
}
