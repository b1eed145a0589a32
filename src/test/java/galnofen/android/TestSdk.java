package galnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.priteren.google.ffwallet.ImmersiveActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.plugins.WebviewPlugin;
import galnofen.android.impl.util.Logger;

import org.robolectric.Robolectric;

/**
 * Robolectric gives every test a fresh app but keeps static fields: this forgets the SDK started by
 * an earlier test, as a new process would.
 */
public final class TestSdk {
    private TestSdk() {
    }

    public static void reset() {
        try {
            Field instance = GalnofenServices.class.getDeclaredField("instance");
            instance.setAccessible(true);
            GalnofenServices old = (GalnofenServices) instance.get(null);
            if (old != null) {
                // The old process's API thread would otherwise go on retrying.
                Field executor = old.getApiManager().getClass().getDeclaredField("executor");
                executor.setAccessible(true);
                ((ExecutorService) executor.get(old.getApiManager())).shutdownNow();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        clearStatic(GalnofenServices.class, "instance");
        // The web view plugins register their method handlers with the first SDK of the process.
        clearStatic(WebviewPlugin.class, "setStyleMethodHandler");
        clearStatic(WebviewPlugin.class, "dismissMethodHandler");
        Logger.logLevel = Logger.LogLevel.Error;
    }

    /**
     * Starts the SDK with a fresh backend stand-in, as the first activity of a new process does.
     */
    public static BackendServer startWithServer() {
        BackendServer server = BackendServer.get();
        server.reset();
        reset();
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, as the app's main thread would while the
     * SDK's threads talk to the server; fails after 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
