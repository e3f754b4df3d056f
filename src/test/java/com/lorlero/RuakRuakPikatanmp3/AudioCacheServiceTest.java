/*
 * Tests AudioCacheService under Robolectric, with a loopback HTTP server as the download source,
 * by checking cache items, files on disk and local broadcasts. setUp starts the server, registers
 * a receiver that collects every cache broadcast and creates the service, and tearDown destroys
 * that service and every helper service created along the way. Actions sent with send are only
 * queued; runUntil stands in for the system by handing queued intents to the cache service or to
 * one helper instance per class, idling the main looper so broadcasts arrive, and polling a
 * condition for up to five seconds. Each test therefore sends an action, waits in runUntil for a
 * status or a broadcast, and then asserts.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared namespace of the service's actions, broadcasts and extras; send and broadcast build
     * names such as PREFIX + "AudioCache.action.DOWNLOAD" and PREFIX + "extra.FROM_URI".
     */
    private static final String PREFIX = "com.lorlero.RuakRuakPikatanmp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as runUntil idles it, so a broadcast is only visible here after
     * that idle; it only grows during a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** The helper services the code started, one instance per class, as on a device. */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * The Accept header of each request the serve contexts answered, in arrival order.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented before every delivered intent, so each onStartCommand call gets a distinct,
     * rising start id as the system would give.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which serve and the cancel test read back
        // through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying the default category only match a filter that lists it too, so
        // without this line they would never reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The cache service goes first; the helpers were built without kept controllers, so their
        // onDestroy is called directly.
        controller.destroy();
        for (Service helper : running.values()) {
            helper.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Runs onCreate only; intents reach the service later through runUntil. Called again in the
     * save/load test to stand in for a fresh process.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Registers a handler that answers every request to path with status 200, the given type and
     * body, and records the Accept header; HttpServer refuses a second context on the same path,
     * so each test uses its own path.
     */
    private String serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed length of body.length is sent as Content-Length, so the 40000-byte body in
            // the first test arrives with that exact length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * startService only queues the intent in the shadow application; nothing runs until runUntil
     * takes it off the queue.
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
    }

    /**
     * Returns the first collected broadcast with that action whose string extra equals value, or
     * null; value must not be null because equals is called on it.
     */
    private Intent broadcast(String event, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + event).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    private boolean received(String event, String extra, String value) {
        return broadcast(event, extra, value) != null;
    }

    /**
     * Starts the services the code asked for, as the system would (helpers run their intents on
     * their own worker threads), and delivers the local broadcasts, until done holds.
     */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A wall-clock deadline of 5000 ms; the assertTrue below fails the test once it passes
        // with the condition still false.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // getNextStartedService removes the intent from the queue, so each started intent is
            // delivered exactly once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                String name = next.getComponent().getClassName();
                // Intents for the cache service go to the instance under test; any other class
                // goes to the single helper created for it, kept in running so later intents reach
                // that same instance.
                Service target = name.equals(AudioCacheService.class.getName()) ? service : running.get(name);
                if (target == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // Only onCreate runs here; the intent itself is delivered by the
                    // onStartCommand call below.
                    target = Robolectric.buildService(type, next).create().get();
                    running.put(name, target);
                }
                target.onStartCommand(next, 0, ++startId);
            } else {
                // With nothing queued, a short sleep gives the helpers' worker threads time to
                // progress before the next check.
                Thread.sleep(5);
            }
            // Runs everything posted to the main looper, including LocalBroadcastManager
            // deliveries, so broadcasts and statuses are current when the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Sends DOWNLOAD and waits until the item reports DOWNLOADED, then returns the path the
     * service gave the URI.
     */
    private String download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADED);
        return service.getFilePath(uri);
    }

    @Test
    public void downloadStoresTheFileAndReportsDownloaded() throws Exception {
        byte[] body = new byte[40000];
        // One non-zero byte at offset 12345 in 40000 zero bytes, so a file of the right length but
        // wrong content fails the array comparison.
        body[12345] = 7;
        String uri = serve("/track1.wav", "audio/wav", body);
        String path = download(uri);
        assertTrue(service.getItem(uri).hasFile);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(received("DOWNLOADED", "FROM_URI", uri));
        assertEquals("audio/*", acceptHeaders.get(0));
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithoutFile() throws Exception {
        // The path ends in .wav but the type is text/html, so the test expects the service to
        // judge the response by its content type, not the extension.
        String uri = serve("/page.wav", "text/html; charset=UTF-8", "<html></html>".getBytes("UTF-8"));
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> service.getItem(uri).status == CacheItem.Status.ERROR);
        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor a leftover .part file may remain after the refusal.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.getItem(uri).hasFile);
        // The error broadcast carries the URI in its FILE extra, and its message is expected to
        // name the refused type.
        String message = broadcast("ERROR", "FILE", uri).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertFalse(received("DOWNLOADED", "FROM_URI", uri));
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutFile() throws Exception {
        // sending counts down once the first 1000 bytes are flushed; release keeps the handler
        // blocked until the test has cancelled.
        final CountDownLatch sending = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/long.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 2000 bytes but sends only half before blocking, so the download cannot
            // complete before cancelDownload runs.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                sending.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> sending.getCount() == 0);
        // Called directly on the service; the following wait delivers any intents it started
        // before the server is released.
        service.cancelDownload(uri);
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        // Once the server is released, the item is expected to end CANCELLED, with no file and no
        // DOWNLOADED broadcast.
        runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(received("DOWNLOADED", "FROM_URI", uri));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = serve("/track2.wav", "audio/wav", new byte[100]);
        String path = download(uri);
        send("DELETE", "FROM_URI", uri);
        runUntil(() -> received("DELETED", "FROM_URI", uri));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).hasFile);
        // After DELETE the item is expected to go back to READY rather than disappear.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void noNetworkRefusesTheDownload() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow ConnectivityManager report no active network.
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no network, downloadNow is expected to return false, start no service and post no
        // foreground notification.
        assertFalse(service.downloadNow("http://127.0.0.1:1/track.wav"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void savedMapLoadsWithTheSameItems() throws Exception {
        String queued = "http://127.0.0.1/queued.wav";
        String stored = "http://127.0.0.1/stored.wav";
        // Items set after this go into the map named saved.cache, and SAVE_CACHE is expected to
        // write that current map and report its name in the SAVED broadcast.
        service.setCurrentCache("saved.cache");
        service.setItemStatus(queued, CacheItem.Status.QUEUED);
        service.setItemDownloaded(stored, true);
        service.setItemSizeStatus(stored, 42, CacheItem.Status.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "");
        runUntil(() -> received("SAVED", "FILENAME", "saved.cache"));

        // A new process: the maps in memory are gone and only the file is left.
        controller.destroy();
        // Clears the map registered under that name, so getCache returns null until LOAD_CACHE has
        // read the file; the wait below relies on that null.
        AudioCacheService.registerCache("saved.cache", null);
        startCacheService();
        send("LOAD_CACHE", "FILENAME", "saved.cache");
        runUntil(() -> AudioCacheService.getCache("saved.cache") != null);
        // The new service instance must be pointed at the loaded map again before its items are
        // read.
        service.setCurrentCache("saved.cache");
        assertEquals(CacheItem.Status.QUEUED, service.getItem(queued).status);
        assertFalse(service.getItem(queued).hasFile);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(stored).status);
        assertTrue(service.getItem(stored).hasFile);
        assertEquals(42, service.getItem(stored).size);
    }

    @Test
    public void mergeCacheFileMergesItsItemsIntoTheCurrentMap() throws Exception {
        String own = "http://127.0.0.1/own.wav";
        String other = "http://127.0.0.1/other.wav";
        // A second map with room for 16 items and no deletion listener, written to the app's files
        // directory for the merge.
        AudioCacheMap second = new AudioCacheMap(16, null);
        second.setFilePath(other, "/data/other.wav");
        second.setDownloaded(other, true);
        second.setStatus(other, CacheItem.Status.DOWNLOADED);
        second.writeTo(app.getFileStreamPath("screen.cache"));

        service.setCurrentCache("shared.cache");
        service.setItemStatus(own, CacheItem.Status.QUEUED);
        service.mergeCacheFile("screen.cache");
        // The test expects the merge to report LOADED under the source file's name and then delete
        // that file.
        runUntil(() -> received("LOADED", "FILENAME", "screen.cache") && !app.getFileStreamPath("screen.cache").exists());
        assertEquals(CacheItem.Status.QUEUED, service.getItem(own).status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(other).status);
        assertEquals("/data/other.wav", service.getFilePath(other));
        // The merged item must be the very object held in the registered shared.cache map, so
        // getItem reads from that map.
        assertSame(service.getItem(other), AudioCacheService.getCache("shared.cache").getItem(other));
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        File oldest = File.createTempFile("oldest", ".wav");
        final List<String> deleted = new ArrayList<>();
        // Room for 2 items; the listener records each deleted key, with " failed" appended when
        // deleting the file did not succeed, so "[a]" means a clean deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        map.setFilePath("a", oldest.getPath());
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Trace: after a and b the order is b, a once a is read; c evicts b, which has no file,
        // and d evicts a, whose temp file is deleted, leaving c and d.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setStatus("d", CacheItem.Status.QUEUED);
        // Deletion runs asynchronously, so the test waits for the listener before checking the
        // file.
        runUntil(() -> !deleted.isEmpty());
        assertFalse(oldest.exists());
        assertEquals("[a]", deleted.toString());
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("d"));
    }
}
