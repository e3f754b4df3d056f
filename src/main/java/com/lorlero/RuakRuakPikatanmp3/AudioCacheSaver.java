/*
 * Runs each save request on IntentService's single worker thread, one at a time: the map is looked
 * up by name in AudioCacheService and written through AudioCacheMap.writeTo. The outcome goes out
 * as a local broadcast ending in SAVED, ERROR or CANCELLED that carries only the request's
 * FILENAME.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files folder, on a worker thread. It is started with startForegroundService, so each start
 * puts it in the foreground on AudioCacheService's "audio_cache" channel. A request still queued
 * when the service is destroyed is reported CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;
    /**
     * Requests delivered but not yet taken by the worker; onStartCommand adds on the main thread
     * and onHandleIntent removes on the worker, hence the synchronized list.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start because each startForegroundService call needs its own
        // startForeground; the notification ID is the same each time, so the notification is
        // replaced rather than stacked.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Iterating a synchronized list still needs its lock, or an add or remove from another
        // thread could break the loop.
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast("CANCELLED", intent);
            }
            queued.clear();
        }
        super.onDestroy();
    }

    /**
     * ERROR when no map is registered under FILENAME or the file cannot be written.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Removed first, so a request already being worked on when the service is destroyed is not
        // also reported CANCELLED.
        queued.remove(intent);
        String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                throw new IOException("No cache map is registered as " + filename);
            }
            map.writeTo(getFileStreamPath(filename));
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME",
                request.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME"));
        broadcastManager.sendBroadcast(intent);
    }
}
