/*
 * Tests for Envars: the log level taken from server envars, the order of load, update and
 * cargo-change callbacks, and overlaying server envars on the bundled ones. These tests build
 * Envars directly with a fresh CallbackCenter and call load(), so callbacks arrive in call order.
 * The first test instead starts the SDK against the backend server and polls a static log level.
 */
package galnofen.android.impl.services;

import static galnofen.android.TestSdk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.TestSdk;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvarsTest {

    @Test
    public void logLevelFollowsTheServersEnvars() throws Exception {
        BackendServer server = BackendServer.get();
        server.reset();
        // The "galnofen" namespace's debugLogLevel is what sets Logger's level.
        server.setEnvars(new JSONObject("{\"galnofen\":{\"debugLogLevel\":\"DEBUG\"}}"));
        TestSdk.reset();
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        // Logger.logLevel is static and is set only after the envars arrive, so it is polled
        // rather than read once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Logger.logLevel == Logger.LogLevel.Debug;
            }
        });
    }

    /**
     * Records every callback in one list, so the test can check their relative order.
     */
    static class Listener implements EnvarsLifecycleCallback, DetectEnvarsCargoChangeCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onEnvarsLoad() {
            calls.add("load");
        }

        @Override
        public void onEnvarsUpdate() {
            calls.add("update");
        }

        @Override
        public void onDetectEnvarsCargoChange(JSONObject cargo) {
            // Records the cargo's "k" value, telling which cargo was delivered.
            calls.add("cargo " + cargo.optString("k"));
        }
    }

    private static Envars newEnvars(CallbackCenter center) {
        // Envars built this way are unrelated to the SDK's own instance and only notify the given
        // center.
        return new Envars(new GalnofenContext(RuntimeEnvironment.getApplication()), center);
    }

    @Test
    public void firstLoadThenUpdatesAndOnlyAChangedCargoIsDelivered() throws Exception {
        CallbackCenter center = new CallbackCenter();
        Listener listener = new Listener();
        center.addCallback(listener);
        Envars envars = newEnvars(center);
        // The first load reports "load", the later loads "update".
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"a\"}}"));
        // The same cargo again brings no cargo callback.
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"a\"}}"));
        // A changed cargo is delivered after that load's update.
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"b\"}}"));
        assertEquals(asList("load", "cargo a", "update", "update", "cargo b"), listener.calls);
    }

    @Test
    public void serverEnvarsOverlayTheBundleAndPluginEnvarsAreFoundAtTopOrUnderPlugins() throws Exception {
        Envars envars = newEnvars(new CallbackCenter());
        // Server envars set "offerwall" at the top and "flurry" under galnofen.plugins.
        envars.load(new JSONObject(
                "{\"offerwall\":{\"x\":1},\"galnofen\":{\"plugins\":{\"flurry\":{\"apiKey\":\"k\"}}}}"));
        // The bundle's routes stay beside the server's galnofen settings.
        assertTrue(envars.getEnvars().getJSONObject("galnofen").has("apiRoutes"));
        assertEquals(1, envars.getJson("offerwall").getInt("x"));
        // A plugin's envars are also found under galnofen.plugins.
        assertEquals("k", envars.getJson("flurry").getString("apiKey"));
        assertTrue(envars.hasEnvarsWithName("flurry"));
        assertFalse(envars.hasEnvarsWithName("moreapps"));
        // A name absent at both levels is reported absent by both checks.
        assertFalse(envars.hasJson("moreapps"));
    }
}
