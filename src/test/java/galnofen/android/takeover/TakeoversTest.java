package galnofen.android.takeover;

import static galnofen.android.TestSdk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import backend.BackendServer;

import com.priteren.google.ffwallet.AppTests;
import com.priteren.google.ffwallet.MainActivity;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Callbacks;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugins.FeaturedPlugin;
import galnofen.android.impl.plugins.OfferwallPlugin;
import galnofen.android.impl.ui.webView.HmiWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TakeoversTest {
    /**
     * A thread-safe list, so callbacks can append while the test thread polls contains().
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds the event from the latest callback, which the tests compare against requests and
     * failures.
     */
    private TakeoverEvent event;
    private GalnofenException error;

    /**
     * Opens the app with the server set to answer its appStart with the takeover command; the
     * dex scan finds nothing under Robolectric, so the web view plugins are handed to it.
     */
    private MainActivity open(String command) throws Exception {
        // Gets a fresh backend server for the app, so takeovers and requests from earlier tests do
        // not carry over.
        BackendServer server = AppTests.newProcess();
        server.setTakeover("appStart", new JSONObject(command));
        // Its creation starts the SDK; the main looper runs the SDK's start once the activity shows.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        GalnofenServices services = GalnofenServices.getInstance();
        Field discovery = GalnofenServices.class.getDeclaredField("discovery");
        discovery.setAccessible(true);
        GalnofenDiscovery scan = (GalnofenDiscovery) discovery.get(services);
        scan.getPluginClasses().put("OfferwallPlugin", OfferwallPlugin.class);
        scan.getPluginClasses().put("FeaturedPlugin", FeaturedPlugin.class);
        // Registered before resume and visible, which run the SDK's start, so the "start" callback
        // is not missed.
        Callbacks.add(new TakeoverCallback() {
            public void onStartTakeoverRequest(TakeoverEvent e) {
                record("start", e);
            }

            public void onLoadTakeover(TakeoverEvent e, TakeoverResponse response) {
                record("load", e);
            }

            public void onFailTakeover(TakeoverEvent e, GalnofenException failure) {
                error = failure;
                record("fail", e);
            }

            public void onDismissTakeover(TakeoverEvent e) {
                record("dismiss", e);
            }

            public void onEndTakeoverRequest(TakeoverEvent e) {
                record("end", e);
            }
        });
        // Runs the lifecycle up to visible, which lets the SDK's start run on the main looper.
        return activity.start().postCreate(null).resume().visible().get();
    }

    private void record(String call, TakeoverEvent e) {
        event = e;
        calls.add(call);
    }

    @Test
    public void anOfferwallTheServerNamesShowsOverTheActivityUntilItsPageDismissesIt() throws Exception {
        // Names the "offerwall" feature. The cargo is forwarded to the server in the page request.
        MainActivity activity = open("{\"feature\":\"offerwall\",\"cargo\":{\"offer\":\"7\"}}");
        waitFor(() -> calls.contains("load"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The takeover's view is added last to the content view, on top of the activity's own
        // views.
        HmiWebView view = (HmiWebView) content.getChildAt(content.getChildCount() - 1);
        // OfferwallPlugin asked for its page with the command's cargo, and the web view shows the
        // page from the cache.
        JSONObject sent = BackendServer.get().getRequests("getOfferwall").get(0).getJSONObject("params");
        assertEquals("7", sent.getJSONObject("cargo").getString("offer"));
        assertEquals(event.getTakeoverId(), sent.getString("takeoverId"));
        // The last loaded URL is a file URI, so the cached page is read back from disk.
        String page = new String(Files.readAllBytes(Paths.get(URI.create(shadowOf(view).getLastLoadedUrl()))));
        assertTrue(page.contains("<h1>getOfferwall</h1>"));

        // The page's links: a colour for the view (a bad one changes nothing), then close.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // %23 decodes to '#', so the colour is "#336699".
        assertTrue(client.shouldOverrideUrlLoading(view, "hmi://setStyle?backgroundColor=%23336699"));
        // An unparsable colour is still consumed, returning true, but leaves the background as it
        // was.
        assertTrue(client.shouldOverrideUrlLoading(view, "hmi://setStyle?backgroundColor=blue-ish"));
        // The parsed colour is fully opaque: 0xFF alpha over 336699.
        assertEquals(0xFF336699, shadowOf(view).getBackgroundColor());
        // Dismissing detaches the view from its parent and ends the takeover.
        assertTrue(client.shouldOverrideUrlLoading(view, "hmi://dismiss"));
        assertNull(view.getParent());
        assertEquals(asList("start", "load", "dismiss", "end"), calls);
    }

    @Test
    public void aFeatureNoPluginServesFailsWithTheExceptionOnItsEvent() throws Exception {
        // No plugin serves "moreapps", so the takeover fails.
        open("{\"feature\":\"moreapps\"}");
        waitFor(() -> calls.contains("end"));
        assertEquals(asList("start", "fail", "end"), calls);
        assertTrue(error instanceof TakeoverFeatureNotSupportedException);
        // The failure passed to onFailTakeover is also recorded first in the event's exceptions.
        assertSame(error, event.getExceptions().get(0));
        // Failing before any plugin runs means no getMoreApps request is ever sent.
        assertTrue(BackendServer.get().getRequests("getMoreApps").isEmpty());
    }

    @Test
    public void hmiLinksCallTheirMethodWebLinksOpenOutsideUnlessFollowedThePagesOwnLoadInPlace() {
        Application app = RuntimeEnvironment.getApplication();
        MethodHandlerRegistry registry = new MethodHandlerRegistry();
        final List<String> invoked = new ArrayList<>();
        // The handler records its owner id joined to its params, so one string shows both.
        registry.registerMethodHandler(new MethodHandlerRegistry.MethodHandler() {
            public String getName() {
                return "ping";
            }

            public void invoke(String ownerObjId, JSONObject params) {
                invoked.add(ownerObjId + params);
            }
        });
        // "t1" is the owner id that handlers receive. With the fifth argument false, web links
        // open outside the view.
        HmiWebView view = new HmiWebView(app, new CallbackCenter(), "t1", registry, false, true);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Query parameters reach the handler as JSON strings, URL-decoded, so "x%20y" becomes "x
        // y".
        assertTrue(client.shouldOverrideUrlLoading(view, "hmi://ping?a=1&b=x%20y"));
        assertTrue(client.shouldOverrideUrlLoading(view, "hmi://nosuch?a=1"));
        assertEquals(asList("t1{\"a\":\"1\",\"b\":\"x y\"}"), invoked);
        // File and javascript URLs return false and so load in the view itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///data/page.html"));
        assertFalse(client.shouldOverrideUrlLoading(view, "javascript:go()"));
        // An https link is consumed and opened through a started activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/offer"));
        assertEquals("https://example.com/offer", shadowOf(app).getNextStartedActivity().getDataString());

        HmiWebView following = new HmiWebView(app, new CallbackCenter(), "t2", registry, true, true);
        assertFalse(shadowOf(following).getWebViewClient().shouldOverrideUrlLoading(following, "https://example.com/offer"));
        assertTrue(shadowOf(following).getWebViewClient().shouldOverrideUrlLoading(following, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
