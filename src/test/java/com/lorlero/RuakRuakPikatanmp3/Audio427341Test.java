package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class Audio427341Test {

    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private ScreenHost host;
    private ActivityController<Audio427341> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        server.stop(0);
    }

    /** A stream's track info asks the station again once a first fetch gave its status. */
    @Test
    public void aStreamsStatusIsFetchedEachTimeItsInfoIsAsked() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "12,1,40,100,9,128,Band - Song".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AudioItem stream = new AudioItem("Radio", "http://127.0.0.1:" + server.getAddress().getPort()
                + "/;stream.mp3", "", AudioItem.TrackType.LIVE_STREAM);
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio427341.class, new Intent(RuntimeEnvironment.getApplication(),
                Audio427341.class).putExtra("fromNotification", true)).setup();
        Audio427341 screen = controller.get();

        // What the context menu's Track info does.
        for (int ask = 0; ask < 2; ask++) {
            screen.pendingItem = stream;
            screen.showDialog(3);
            assertTrue(host.settleUntil(() -> screen.infoTask == null && screen.pendingItem == null));
        }

        assertEquals(2, fetches.get());
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
    }
}
