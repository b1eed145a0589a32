/*
 * Robolectric tests for plugin discovery, loading, caching, age-rating filtering, OS-version
 * bounds, alias naming and Flurry's session and event logging. scan() plays the part of the dex
 * scan by putting plugin classes into GalnofenDiscovery's class map. start() resets the backend
 * server and the SDK and builds the activity. It then puts the classes into the services' private
 * discovery field through reflection and blocks until the plugin manager's lifecycle callback
 * fires on the system channel. loads() reports false when a plugin is absent or refused. The
 * Flurry test reads Flurry's streaming files as text and regex-matches the frames.
 */
package galnofen.android.impl.plugins;

import static galnofen.android.TestSdk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Pattern;

import galnofen.android.TestSdk;
import galnofen.android.appevent.AppEvents;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.PluginDiscovery;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.plugin.PluginMangerLifeCycleCallback;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The plugins below are in the package the dex scan looks in; the tests hand them to
 * GalnofenDiscovery's class map as the scan would find them (under Robolectric it finds no dex).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Interface that the tests query by, through getPlugins and getPluginsByInterface, to find
     * every plugin that implements it.
     */
    public interface Marker extends galnofen.android.impl.plugin.interfaces.Plugin {
    }

    /**
     * Plugin with no system role, so it is only named and loaded through envars entries such as
     * "alias:ads". Its empty init lets it load without side effects.
     */
    @Plugin(version = "1")
    public static class AliasPlugin extends BasePlugin implements Marker {
        @Override
        public void init() {
        }
    }

    @Plugin(version = "1")
    @ChildSafe
    public static class CorePlugin extends AliasPlugin implements SystemPlugin {
        @Override
        public JSONObject getDefaultEnvars() {
            return new JSONObject();
        }
    }

    /**
     * Inherits SystemPlugin from CorePlugin, so discovery accepts it without an envars entry and
     * names it "twoWords".
     */
    @Plugin(version = "1")
    public static class TwoWordsPlugin extends CorePlugin {
    }

    /**
     * Its minimum of 35 equals the Robolectric SDK, and the test expects such a bound to refuse
     * the plugin.
     */
    @Plugin(version = "1", minimumOSVersion = 35)
    public static class LowPlugin extends AliasPlugin {
    }

    /**
     * Its maximum of 35 equals the Robolectric SDK, so discovery refuses it too.
     */
    @Plugin(version = "1", maximumOSVersion = 35)
    public static class HighPlugin extends AliasPlugin {
    }

    /**
     * SDK 35 lies strictly inside 34..36, so this is the one bounded plugin that discovery
     * accepts.
     */
    @Plugin(version = "1", minimumOSVersion = 34, maximumOSVersion = 36)
    public static class FitsPlugin extends AliasPlugin {
    }

    /**
     * Each class is keyed by its simple name, so a second class with the same simple name replaces
     * the first.
     */
    private static void scan(GalnofenDiscovery discovery, Class<?>... plugins) {
        for (Class<?> plugin : plugins) {
            // asSubclass throws ClassCastException for a class that is not a Plugin, which fails
            // the test at once.
            discovery.getPluginClasses().put(plugin.getSimpleName(), plugin.asSubclass(
                    galnofen.android.impl.plugin.interfaces.Plugin.class));
        }
    }

    /**
     * Starts the SDK against server envars and waits for their load to have run the plugin manager.
     */
    private static ActivityController<ImmersiveActivity> start(String envars, Class<?>... plugins)
            throws Exception {
        BackendServer server = BackendServer.get();
        // Clears requests and envars left by earlier tests, so only this test's envars are served.
        server.reset();
        server.setEnvars(new JSONObject(envars));
        TestSdk.reset();
        // Creating the activity starts the SDK, which fetches the envars set above.
        ActivityController<ImmersiveActivity> activity = Robolectric.buildActivity(ImmersiveActivity.class).create();
        GalnofenServices services = GalnofenServices.getInstance();
        // The discovery field is private, so reflection is the only way to reach the scan's class
        // map.
        Field discovery = GalnofenServices.class.getDeclaredField("discovery");
        discovery.setAccessible(true);
        scan((GalnofenDiscovery) discovery.get(services), plugins);
        // A one-element array gives the lambda a mutable flag that it can capture.
        final boolean[] updated = {false};
        // The plugin manager's lifecycle callback fires after an envars load has run it, so the
        // flag marks that plugins are ready.
        services.getCallbackCenter().addCallbackToSystemChannel(
                (PluginMangerLifeCycleCallback) () -> updated[0] = true);
        // Polls until the flag is set, so assertions only run once the manager has run.
        waitFor(() -> updated[0]);
        return activity;
    }

    private static boolean loads(String name) {
        try {
            // getPlugin may return null or throw PluginException, and both mean the plugin did not
            // load.
            return GalnofenServices.getInstance().getPluginManager().getPlugin(name) != null;
        } catch (PluginException e) {
            return false;
        }
    }

    @Test
    public void envarsNamesAndSystemPluginsAreDiscoveredLoadedAndCached() throws Exception {
        // "alias:ads" names AliasPlugin "ads". "alias:off" names it "off" but is disabled.
        start("{\"alias:ads\":{},\"alias:off\":{\"enabled\":false}}", AliasPlugin.class, CorePlugin.class);
        PluginManager manager = GalnofenServices.getInstance().getPluginManager();
        // The system plugin has no envars entry and was preloaded on the envars load; "ads" was not.
        assertEquals(1, manager.getAllActivePlugin().size());
        // The single active plugin is the preloaded system plugin.
        assertTrue(manager.getAllActivePlugin().getFirst() instanceof CorePlugin);

        Object ads = manager.getPlugin("ads");
        // A second lookup returns the same instance, so loaded plugins are cached by name.
        assertSame(ads, manager.getPlugin("ads"));
        // The plugin loaded on demand is also returned when querying by its interface.
        assertTrue(manager.getPlugins(Marker.class).contains(ads));
        // An entry with "enabled": false keeps the plugin from loading.
        assertFalse(loads("off"));
        // The bare class name "alias" has no envars entry here, so it loads nothing.
        assertFalse(loads("alias"));

        // Envars turning it off reload the plugins: the cached one is gone.
        GalnofenServices.getInstance().getEnvars().load(new JSONObject("{\"alias:ads\":{\"enabled\":false}}"));
        // The second load reloads the plugins and drops the cached "ads".
        assertFalse(loads("ads"));
    }

    @Test
    public void underAChildAgeRatingOnlyChildSafePluginsLoad() throws Exception {
        // The Child rating sits under the "galnofen" namespace. Only the @ChildSafe CorePlugin
        // still loads, even though "ads" has an entry.
        start("{\"galnofen\":{\"ageRating\":\"Child\"},\"alias:ads\":{}}", AliasPlugin.class, CorePlugin.class);
        assertTrue(loads("core"));
        assertFalse(loads("ads"));
    }

    /**
     * What Flurry has recorded: its streaming files, a JSON object a frame, event names in Base64.
     */
    private static String flurryRecord(File dir) {
        StringBuilder record = new StringBuilder();
        // listFiles returns null for a missing directory, such as before Flurry first writes, so
        // an empty array stands in.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            try {
                // Recurses into subdirectories. ISO_8859_1 maps every byte to one char, so any
                // file content decodes without error.
                record.append(f.isDirectory() ? flurryRecord(f)
                        : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // moved by Flurry while read; the next look finds it
            }
        }
        return record.toString();
    }

    private static boolean recorded(File streaming, String regex) {
        // find() matches anywhere in the concatenated record, across all files.
        return Pattern.compile(regex).matcher(flurryRecord(streaming)).find();
    }

    @Test
    public void flurryLogsAppEventsWithTimedPrefixesAndFollowsTheActivitysSession() throws Exception {
        ActivityController<ImmersiveActivity> activity = start("{\"flurry\":{\"apiKey\":\"KEY\","
                + "\"timedEvents\":{\"startPrefix\":\"start_\",\"endPrefix\":\"end_\"}}}", FlurryPlugin.class);
        // Flurry writes its frames under the app's files directory in .fstreaming, and that
        // directory is polled below.
        final File streaming = new File(activity.get().getFilesDir(), ".fstreaming");
        // Starting and resuming the activity opens Flurry's session.
        activity.start().resume();
        waitFor(() -> recorded(streaming, "\"fl.session.event\":\"SESSION_START\""));

        // The "start_" and "end_" prefixes from the envars turn these two reports into the start
        // and end of one timed event.
        AppEvents.report("start_level", activity.get()).addParameter("score", "1").execute();
        AppEvents.report("end_level", activity.get()).execute();
        // [^}]* keeps the match inside one JSON frame, between the encoded event name and the
        // timed flags.
        String level = "\"fl.event.name\":\"" + Base64.getEncoder().encodeToString("level".getBytes()) + "\"[^}]*";
        // Both frames are needed: one marks the timed event starting, the other marks it ending.
        waitFor(() -> recorded(streaming, level + "\"fl.event.timed\":true,\"fl.timed.event.starting\":true")
                && recorded(streaming, level + "\"fl.event.timed\":true,\"fl.timed.event.starting\":false"));

        // Pausing and stopping the activity ends Flurry's session.
        activity.pause().stop();
        waitFor(() -> recorded(streaming, "\"fl.session.event\":\"SESSION_END\""));
    }

    @Test
    public void discoveryRefusesPluginsOutsideTheirOsBoundsAndRegistersEachAlias() throws Exception {
        // Builds the context, envars and discovery directly, without starting the SDK.
        GalnofenContext context = new GalnofenContext(RuntimeEnvironment.getApplication());
        Envars envars = new Envars(context, new CallbackCenter());
        // One bare entry and two aliased entries point at AliasPlugin. "low", "high" and "fits"
        // name the bounded plugins.
        envars.load(new JSONObject("{\"low\":{},\"high\":{},\"fits\":{},\"alias\":{},\"alias:a\":{},\"alias:b:c\":{}}"));
        GalnofenDiscovery scan = new GalnofenDiscovery(RuntimeEnvironment.getApplication());
        scan(scan, LowPlugin.class, HighPlugin.class, FitsPlugin.class, AliasPlugin.class, TwoWordsPlugin.class);
        PluginDiscovery discovery = new PluginDiscovery(context, envars, scan);
        // discover() matches the class map against the envars and OS bounds and builds metadata by
        // name.
        discovery.discover();

        // Robolectric runs SDK 35: a bound equal to it refuses the plugin.
        assertNull(discovery.getMetadataByName("low"));
        // A maximum equal to the SDK also refuses the plugin.
        assertNull(discovery.getMetadataByName("high"));
        assertNotNull(discovery.getMetadataByName("fits"));
        // A system plugin needs no envars entry; its name keeps the class name's inner capitals.
        assertNotNull(discovery.getMetadataByName("twoWords"));
        // One class under three names, each with the envars entry it was named by.
        assertEquals("alias:a", discovery.getMetadataByName("a").getEnvarsNamespace());
        // From "alias:b:c" the name is "b", while the namespace keeps the full key.
        assertEquals("alias:b:c", discovery.getMetadataByName("b").getEnvarsNamespace());
        // The bare "alias" entry maps to the class itself.
        assertSame(AliasPlugin.class, discovery.getMetadataByName("alias").getPluginClass());
        // Sorting makes the comparison independent of discovery order.
        assertEquals(asList("a", "alias", "b"), asList(discovery.getPluginsByInterface(Marker.class).stream()
                .map(m -> m.getPluginName()).sorted().toArray()));
    }
}
