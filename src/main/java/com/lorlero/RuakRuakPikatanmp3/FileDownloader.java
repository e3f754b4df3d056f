/*
 * Serves download requests queued as intents: onStartCommand records cancels at once, then
 * onHandleIntent takes each request in turn, checks for a cancel and for an existing target,
 * streams the body into a .part file through download, and renames it into place. Every outcome
 * goes out through broadcast as a local broadcast whose action ends in DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. cancelTimes is the only state shared between the main thread,
 * which writes it, and the worker thread, which reads it between reads of the response body.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. The data goes
 * to TO_PATH + ".part", which replaces TO_PATH only once complete, so TO_PATH never holds a partial
 * download. Every broadcast carries the request's extras, AUDIO_CACHE_FILENAME among them.
 */
public class FileDownloader extends IntentService {

    /**
     * Latest cancel time per URI. A cancel applies to the requests for that URI sent at or before
     * its TIMESTAMP, so a later request for the same URI still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is recorded here as soon as it arrives, so a running download of that URI stops after
     * its current read. The intent is still queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lorlero.RuakRuakPikatanmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses its arrival time, so it covers every request for
                // the URI stamped up to now; a later cancel for the same URI replaces the earlier
                // time.
                cancelTimes.put(uri, intent.getLongExtra("com.lorlero.RuakRuakPikatanmp3.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel at 1000 stops requests stamped 900 or 1000 but not 1100. A request
        // without TIMESTAMP reads 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || "com.lorlero.RuakRuakPikatanmp3.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
        String toPath = request.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.lorlero.RuakRuakPikatanmp3.extra.TIMESTAMP", 0L);
        if (uri == null || toPath == null) {
            broadcast("ERROR", request, "Nothing to download");
            return;
        }
        // Checked before any network work, so a request cancelled while it waited in the queue
        // never connects.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a complete file already at TO_PATH counts as the download.
        if (!request.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        File part = new File(toPath + ".part");
        // DOWNLOADING goes out before the connection opens, so receivers see it even when the
        // request then fails.
        broadcast("DOWNLOADING", request, null);
        try {
            String error = download(request, uri, part);
            // Cancellation is tested before the error, because download returns null when a cancel
            // stops it early, and that partial file must not be renamed into place.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                broadcast("CANCELLED", request, null);
            } else if (error != null) {
                part.delete();
                broadcast("ERROR", request, error);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request, null);
            } else {
                part.delete();
                broadcast("ERROR", request, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            // An exception thrown once the URI has been cancelled is reported as CANCELLED, still
            // carrying the exception text as its message.
            broadcast(isCancelled(uri, timestamp) ? "CANCELLED" : "ERROR", request, e.toString());
        }
    }

    /**
     * Fetches uri into part and returns null, or returns why the response was refused: a status
     * other than 200, or a Content-Type named in UNACCEPTABLE_MIME_TYPES. Reading stops early,
     * returning null, when the request is cancelled.
     */
    private String download(Intent request, String uri, File part) throws IOException {
        // Read again here so the read loop checks cancellation against the same stamp that
        // onHandleIntent used.
        long timestamp = request.getLongExtra("com.lorlero.RuakRuakPikatanmp3.extra.TIMESTAMP", 0L);
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Up to 15 s to connect and 30 s between reads; a timeout surfaces as an IOException,
            // which onHandleIntent catches.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = request.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Example: a 404 gives "HTTP 404 " followed by the server's reason phrase; the
                // body is never read and no part file is created.
                return "HTTP " + code + " " + conn.getResponseMessage();
            }
            // "text/html; charset=UTF-8" is compared as "text/html".
            String mimeType = conn.getContentType();
            if (mimeType != null) {
                // The type is lower-cased with Locale.US, so UNACCEPTABLE_MIME_TYPES must list
                // lower-case types for a match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.lorlero.RuakRuakPikatanmp3.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    return "Refused content type " + mimeType;
                }
            }
            // getContentLength gives -1 when the server sends no length, so a TOTAL_BYTES of 0
            // means the size is unknown.
            long total = Math.max(conn.getContentLength(), 0);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int count;
                // Cancellation is tested before each read, so a cancel takes effect within one
                // read of up to 16 KB or one read timeout.
                while (!isCancelled(uri, timestamp) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two PROGRESS broadcasts a second; the first chunk always sends one.
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(request);
                        progress.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }

    private void broadcast(String event, Intent request, String errorMessage) {
        // The event name is appended to a common prefix, so receivers filter on actions such as
        // the one ending in DOWNLOADED, all with CATEGORY_DEFAULT.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
