/*
 * Tests HtmlFetchTask, which takes a stream URI, fetches a status page from the same server in the
 * background and reports either the parsed station figures through onLoaded or a URI and code
 * through onLoadError. serve starts a loopback server per test and returns the stream URI; fetch
 * runs the task, waits for it and idles the main looper so the listener has been called before the
 * assertions.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    private HttpServer server;
    private final List<String> calls = new ArrayList<>();
    private LoadResult loaded;

    /** Serves page at /7.html only, and answers 404 elsewhere. */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Only /7.html answers 200; every other path gets 404 with the same body, so the
            // parsed figures can only come from a request to /7.html.
            boolean statusPage = "/7.html".equals(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(statusPage ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream URI has the path ";stream.mp3"; the task must reach /7.html on the same host
        // from it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String streamUri) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
            @Override
            public void onLoaded(LoadResult result) {
                loaded = result;
            }

            @Override
            public void onLoadError(String uri, int code) {
                calls.add(uri + " " + code);
            }
        });
        // get waits up to 10 seconds for the background work; the idle below runs the listener
        // callback posted to the main looper.
        task.execute(streamUri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStationStatusPage() throws Exception {
        // The fields map in order: 12 current, 1 online, 40 peak, 100 max, 9 unique and 128
        // bitrate listeners, and the rest, comma included, is the stream name.
        String stream = serve("<html><head><title>Status</title></head><body bgcolor=\"#fff\">"
                + "12,1,40,100,9,128,Band - Song, Live</body></html>");
        fetch(stream);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band - Song, Live", loaded.getStreamName());
        assertEquals(0, calls.size());
    }

    @Test
    public void reportsAPageItCannotParse() throws Exception {
        String stream = serve("<html><body>Server is busy</body></html>");
        fetch(stream);
        assertEquals(1, calls.size());
        // The error is expected to carry the stream URI and STATUS_UNPARSABLE, and onLoaded still
        // to receive the shared LoadResult.none().
        assertEquals(stream + " " + HtmlFetchTask.STATUS_UNPARSABLE, calls.get(0));
        assertSame(LoadResult.none(), loaded);
    }
}
