/*
 * IntentService in which each request names a file. onStartCommand records every request in
 * queued, onHandleIntent takes them out one at a time on the worker thread, and onDestroy reports
 * any left over. Every outcome goes out as a local broadcast whose action ends with the event name
 * and which carries the request's FILENAME and MERGE_AND_DELETE extras.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cache map file FILENAME from the app's files folder on a worker thread. The map is
 * registered with AudioCacheService under FILENAME before LOADED is sent, so the receiver can
 * fetch it with getCache. LOADED, FILE_NOT_FOUND and ERROR echo MERGE_AND_DELETE; a request still
 * queued when the service is destroyed is reported CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Synchronized because onStartCommand adds on the main thread while onHandleIntent removes on
     * the worker thread.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before super queues the intent, so the request is already in the list when the
        // worker can remove it.
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Iterating a synchronizedList needs an explicit lock on the list itself.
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
        // Removed first, so a request already being handled is never reported as CANCELLED.
        queued.remove(intent);
        String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
        // Resolves the name inside the app's private files folder, the same folder openFileOutput
        // writes to.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        // A fresh map sized by AudioCacheService.defaultCacheSize() is filled by readFrom. If
        // reading fails, the map is dropped and never registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.readFrom(file);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        AudioCacheService.registerCache(filename, map);
        broadcast("LOADED", intent);
    }

    private void broadcast(String event, Intent request) {
        // The action is the fixed prefix plus the event. For example, FILE_NOT_FOUND gives
        // com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME",
                request.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME"));
        // MERGE_AND_DELETE defaults to false when the request lacks it, and CANCELLED echoes it as
        // well.
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers only to receivers inside this process.
        broadcastManager.sendBroadcast(intent);
    }
}
