/*
 * Handles only the SET_DOWNLOADED action, on IntentService's worker thread, one request at a time:
 * it sets the path, the downloaded flag and the DOWNLOADED status for KEY, then writes the whole
 * map back with writeTo. Requests still queued when the service is destroyed are reported
 * CANCELLED.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records a download finished for a map that is not AudioCacheService's current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is saved to its file. The
 * registered map is used when there is one; otherwise the file is read, or a new map is made when
 * there is no file. Replies carry the request's extras. It is started with
 * startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;
    /**
     * Requests delivered but not yet handled; added on the main thread and removed on the worker,
     * hence the synchronized list.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast("CANCELLED", intent);
            }
            queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        queued.remove(intent);
        // Any other action is dropped without a broadcast.
        if (!"com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.KEY");
        String path = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.PATH");
        File file = getFileStreamPath(filename);
        // When the map is registered, the change is made on the live map that the rest of the app
        // shares, and its listeners hear of the status.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                // A map made here has no listeners, so files it evicts while reading are deleted
                // without anyone being told, and the map is discarded once written.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // The status is set last, so a listener on a registered map already sees the new path
            // and downloaded flag when it hears of DOWNLOADED.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // writeTo replaces the file with one rename, so a failure leaves the previous file in
            // place and the request gets ERROR.
            map.writeTo(file);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
