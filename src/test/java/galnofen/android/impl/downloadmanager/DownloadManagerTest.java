/*
 * Tests the SDK's download manager against an in-process HTTP server that serves one 64 KiB file
 * of seeded random bytes and honours Range headers. It covers downloads with matching and
 * mismatching checksums, a download held while offline, pause and resume across an SDK restart,
 * and cancelling. A recorder added to Callbacks turns each manager callback into a text event, and
 * the helpers poll those events or the file size.
 */
package galnofen.android.impl.downloadmanager;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priteren.google.ffwallet.ImmersiveActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import galnofen.android.Callbacks;
import galnofen.android.TestSdk;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerException;
import galnofen.android.impl.util.Conversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 65536 bytes, so HALF is 32768: the point where a gated response stops.
     */
    private static final int SIZE = 64 * 1024;
    private static final int HALF = SIZE / 2;

    private final byte[] body = new byte[SIZE];
    /**
     * Holds each request's Range header as text, or null when the header is absent, in arrival
     * order. The server thread writes it and the test thread reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    private final Recorder recorder = new Recorder();
    /** When set, the server sends half the file and waits for it to open before the rest. */
    private volatile CountDownLatch gate;
    /**
     * Makes the server answer 200 with the whole file, whatever range is asked for.
     */
    private volatile boolean ignoreRange;
    private HttpServer http;
    private String url;
    private String md5;

    /**
     * Each event is the file name plus a word, for example big.bin pause, big.bin 100 or ok.bin
     * finish ok.
     */
    static class Recorder implements DownloadManagerCallback {
        final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Set on each start, so it points at the file of the latest download started.
         */
        volatile File file;

        @Override
        public void onDownloadStart(DownloadEntry entry) {
            file = entry.getDownloadFile();
            events.add(entry.getFileName() + " start");
        }

        @Override
        public void onDownloadProgressChange(DownloadEntry entry, int progress) {
            events.add(entry.getFileName() + " " + progress);
        }

        @Override
        public void onDownloadPause(DownloadEntry entry) {
            events.add(entry.getFileName() + " pause");
        }

        @Override
        public void onDownloadFinish(DownloadEntry entry, DownloadManagerException e) {
            events.add(entry.getFileName() + " finish " + (e == null ? "ok" : e.getClass().getSimpleName() + " " + e.getMessage()));
        }
    }

    /** A file server honouring "Range: bytes=N-" with 206, or 416 past the end. */
    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same body on every run; its MD5, in hex, is the checksum the good
        // downloads expect.
        new Random(1).nextBytes(body);
        md5 = Conversion.convertStringToHex(MessageDigest.getInstance("MD5").digest(body));
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The gate is read once per request, so a test clearing it midway does not change
                // this response.
                CountDownLatch latch = gate;
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // Every non-digit is stripped, so bytes=32768- gives 32768; with no header, or
                // with ignoreRange set, the response starts from zero.
                int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (from >= SIZE) {
                    // A start at or beyond the end gets 416 with no body.
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                // Content-Range names the bytes sent, for example bytes 32768-65535/65536 for a
                // resume from half.
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
                // The status is 206 for a partial body and 200 from zero, and the length is the
                // number of bytes left.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (latch != null) {
                        // With a gate, the first half is sent and flushed, then the handler waits
                        // up to ten seconds for the test before sending the rest from HALF.
                        out.write(body, 0, HALF);
                        out.flush();
                        latch.await(10, TimeUnit.SECONDS);
                        from = HALF;
                    }
                    out.write(body, from, SIZE - from);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/file";
        // The SDK must be started before Callbacks.add can take the recorder.
        TestSdk.startWithServer();
        Callbacks.add(recorder);
    }

    @After
    public void tearDown() {
        // The server stops with no delay, freeing each test's port.
        http.stop(0);
    }

    private static DownloadManager manager() {
        return GalnofenServices.getInstance().getDownloadManager();
    }

    /**
     * Waits for an event starting with the prefix and returns the last such event. It then clears
     * all events, so later waits see only new ones.
     */
    private String await(final String prefix) {
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String event : recorder.events) {
                    found[0] = event.startsWith(prefix) ? event : found[0];
                }
                return found[0] != null;
            }
        });
        recorder.events.clear();
        return found[0];
    }

    /**
     * A file of exactly HALF bytes means the gated server has sent the first half and is waiting.
     */
    private void awaitHalfOnDisk() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.file != null && recorder.file.length() == HALF;
            }
        });
    }

    @Test
    public void downloadReportsProgressAndKeepsTheFileOnlyWhenItsMd5Matches() throws Exception {
        manager().start("ok.bin", url, md5, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.events.contains("ok.bin finish ok");
            }
        });
        assertEquals("ok.bin start", recorder.events.get(0));
        // At least one progress report comes before the 100 of the complete file.
        assertTrue(recorder.events.indexOf("ok.bin 100") > 1);
        assertArrayEquals(body, Files.readAllBytes(recorder.file.toPath()));

        // A wrong checksum ends in an exception and leaves no file; recorder.file now points at
        // bad.bin's file.
        manager().start("bad.bin", url, "0123456789abcdef0123456789abcdef", false);
        assertEquals("bad.bin finish DownloadManagerException Checksum does not match", await("bad.bin finish"));
        assertFalse(recorder.file.exists());
    }

    @Test
    public void aDownloadStartedOfflineRunsWhenTheNetworkComesBack() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the manager holds the download, and no request reaches the
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager().start("later.bin", url, md5, false);
        assertTrue(ranges.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast, with the network back, lets the held download run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("later.bin finish ok", await("later.bin finish"));
    }

    @Test
    public void aPausedDownloadResumesWithARangeInTheNextRunOrStartsOver() throws Exception {
        gate = new CountDownLatch(1);
        manager().start("big.bin", url, md5, true);
        awaitHalfOnDisk();
        // The download is paused while the server is blocked mid-file. Releasing the gate then
        // lets the handler finish, and clearing it keeps later requests ungated.
        manager().pause("big.bin");
        gate.countDown();
        gate = null;
        assertEquals("big.bin pause", await("big.bin pause"));
        // The half already written stays on disk for the resume.
        assertEquals(HALF, recorder.file.length());

        // The app starts again: the kept entry goes on from the bytes on disk (206, appended).
        TestSdk.reset();
        Robolectric.buildActivity(ImmersiveActivity.class).create();
        // The recorder was added to the old SDK's callbacks, so it must be added again to the new
        // one.
        Callbacks.add(recorder);
        // resume returns true, which shows the paused entry survived the restart.
        assertTrue(manager().resume("big.bin"));
        assertEquals("big.bin finish ok", await("big.bin finish"));

        // A range past the end (416) asks for the whole file again; a server ignoring the range
        // (200) sends it whole. Both rewrite the file instead of appending.
        manager().resume("big.bin");
        // The finished file holds 65536 bytes, so this resume sends bytes=65536-.
        assertEquals("big.bin finish ok", await("big.bin finish"));
        ignoreRange = true;
        manager().resume("big.bin");
        assertEquals("big.bin finish ok", await("big.bin finish"));
        assertArrayEquals(body, Files.readAllBytes(recorder.file.toPath()));
        // The ranges in order are: none for the first start, 32768 for the resume after the
        // restart, 65536 answered with 416, none for its refetch, and 65536 again, which the
        // server ignored.
        assertEquals(Arrays.asList("null", "bytes=" + HALF + "-", "bytes=" + SIZE + "-", "null",
                "bytes=" + SIZE + "-"), ranges);
    }

    @Test
    public void cancelDeletesThePartialFile() {
        gate = new CountDownLatch(1);
        manager().start("gone.bin", url, md5, true);
        awaitHalfOnDisk();
        // The download is cancelled while the server is blocked after half the file.
        manager().cancel("gone.bin");
        gate.countDown();
        assertTrue(await("gone.bin finish").startsWith("gone.bin finish DownloadManagerCancelException"));
        assertFalse(recorder.file.exists());
    }
}
