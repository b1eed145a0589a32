package galnofen.android.impl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.Callbacks;
import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.TestSdk;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvarsTest {
    private Envars envars;

    @Before
    public void setUp() {
        TestSdk.reset();
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        envars = GalnofenServices.getInstance().getEnvars();
    }

    @Test
    public void logLevelFollowsTheEnvars() throws Exception {
        envars.load(new JSONObject("{\"galnofen\":{\"debugLogLevel\":\"DEBUG\"}}"));
        assertEquals(Logger.LogLevel.Debug, Logger.logLevel);

        // An unknown name keeps the level; no level at all goes back to errors only.
        envars.load(new JSONObject("{\"galnofen\":{\"debugLogLevel\":\"debug\"}}"));
        assertEquals(Logger.LogLevel.Debug, Logger.logLevel);
        envars.load(new JSONObject("{}"));
        assertEquals(Logger.LogLevel.Error, Logger.logLevel);
    }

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
            calls.add("cargo " + cargo.optString("k"));
        }
    }

    @Test
    public void firstLoadThenUpdatesAndOnlyAChangedCargoIsDelivered() throws Exception {
        Listener listener = new Listener();
        Callbacks.add(listener);
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"a\"}}"));
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"a\"}}"));
        envars.load(new JSONObject("{\"cargo\":{\"k\":\"b\"}}"));
        assertEquals(java.util.Arrays.asList("load", "cargo a", "update", "update", "cargo b"),
                listener.calls);
    }

    @Test
    public void pluginEnvarsAreFoundAtTheTopOrUnderGalnofenPlugins() throws Exception {
        envars.load(new JSONObject(
                "{\"offerwall\":{\"x\":1},\"galnofen\":{\"plugins\":{\"flurry\":{\"apiKey\":\"k\"}}}}"));
        assertEquals(1, envars.getJson("offerwall").getInt("x"));
        assertEquals("k", envars.getJson("flurry").getString("apiKey"));
        assertTrue(envars.hasEnvarsWithName("flurry"));
        assertFalse(envars.hasEnvarsWithName("moreapps"));
        assertFalse(envars.hasJson("moreapps"));
    }
}
