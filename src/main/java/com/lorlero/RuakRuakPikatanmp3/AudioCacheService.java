/*
 * Keeps the active audio cache map, starts and tracks file downloads into it, and moves cache
 * files to and from storage through separate loader, saver and updater services. Requests arrive
 * as start intents (SAVE_CACHE, LOAD_CACHE, DOWNLOAD, DELETE) or as direct calls through the
 * binder. Every outcome comes back as a local broadcast, and four inner receivers turn it into
 * item status changes and AudioCache broadcasts for the rest of the app. A static filename-to-map
 * registry hands maps between this service and the work it starts, while savingFilename and
 * loadingFilename keep a second save or load of the same file from starting before the first
 * reports back. Status changes stamp lastChangeTime and confirmed saves stamp lastSaveTime, so
 * unsaved changes are written when the download counter falls to zero and on destroy.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingRequest {

    /**
     * Registry shared by all instances that maps a cache filename to its in-memory map, so the map
     * can be found by name through getCache. It is created on the first registerCache call.
     * Entries are removed by passing a null map, or at the end of a merge-and-delete.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Assigned in onCreate, and every broadcast sent or received here goes through it, so the
     * broadcast helpers need onCreate to have run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * savingFilename and loadingFilename name the file whose save or load is in flight, and are ""
     * when none is. currentCacheKey names the file the active map belongs to and stays "" until
     * setCurrentCache picks one. A non-empty pendingCacheKey is loaded once the running save
     * reports back.
     */
    private String savingFilename, loadingFilename, currentCacheKey = "", pendingCacheKey = "";
    /**
     * lastChangeTime is stamped on each item status change and lastSaveTime on each confirmed
     * save. A change after the last save, for example a change at 5000 ms and a save at 4000 ms,
     * makes isModifiedSinceSave true.
     */
    private long lastSaveTime, lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The active map. It is created in the constructor, may be replaced in onCreate, switchCache
     * and mergeAndDelete, and is set to null in onDestroy, which is why the public getters fall
     * back to defaults when it is null.
     */
    private AudioCacheMap cache;
    /**
     * Keys of downloads this service is waiting on. The set is created lazily and reset to null
     * whenever its last key is removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download ends still expected. startForegroundNotification raises it and each end
     * broadcast lowers it, with a clamp at zero; reaching zero removes the foreground
     * notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener that receives each status change after the STATUS_CHANGE
     * broadcast; it is skipped when null.
     */
    private PendingRequest.CacheStatusListener listener;

    /**
     * Size argument for every AudioCacheMap created here, so all of them start with the same
     * value.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns the result of a file deletion reported by a map into a DELETED broadcast with the key
     * and path, or into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Attached to the active map in onCreate, switchCache and mergeAndDelete. Each status change
     * marks the cache as changed for the save logic, broadcasts STATUS_CHANGE with the status enum
     * name and the item key, then forwards the change to listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status value) {
            // This stamp is what later makes saveIfChanged and ONLY_IF_CHANGED save requests write
            // the cache.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATUS", value.name());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, value);
            }
        }
    };

    /**
     * Gives the service an empty map with deleteListener before onCreate runs; its statusListener
     * is attached only in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Records in the private AudioCacheService preferences that the named cache file could not be
     * found, under the key notfound_ followed by the name; apply writes asynchronously. A null or
     * empty name is ignored. Only isNotFound reads the flag, and it lets mergeCacheFile skip that
     * file from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Counts one more expected download end before entering the foreground, so each later end
     * broadcast has something to decrement. startForeground with the same id replaces the
     * notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a map under a filename, or removes the entry when cache is null. Null or empty names
     * are ignored, and the registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns true when the file is flagged. It returns false for null or empty names.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Registers the map under the filename so it can be found by name through getCache, then
     * starts the AudioCacheSaver service. Nothing happens for an empty name, a null map, or a file
     * that is already being saved. savingFilename stays set until AudioCacheSaverReceiver gets
     * SAVED, CANCELLED or ERROR for that file.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on Android O and later, and a plain start
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Bound clients get a binder around this instance, so they can call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sends AudioCache ERROR with a message and the item key.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic AudioCache ERROR with no message and an empty FILE. It is used when a failure has no
     * item key, such as a failed save or load.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a removed file, with the item key in FROM_URI and the file path in TO_PATH, the
     * same pair that DOWNLOADED and ALREADY_IN_CACHE use.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the active cache; filename must not be null, because its length is read
     * first, and an empty name does nothing. Choosing the active name again returns at once. When
     * no name was active yet, switchCache runs with create set, so entries gathered in the unnamed
     * map are merged into an already registered map rather than dropped. Otherwise the old cache
     * is saved under its own name before the switch. When cache is null, the switch runs without a
     * save.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentCacheKey)) {
                    return;
                }
                if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Saves under the old currentCacheKey, so it must run before switchCache changes
                // both that key and the map.
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Makes the map registered under filename active. When none is registered, it starts a fresh
     * empty map, registers it and asks AudioCacheLoader to load the file. The loaded result comes
     * back to AudioCacheLoaderReceiver, which calls this again with create set. Listeners are
     * moved onto whichever map is chosen, so its changes keep broadcasting.
     */
    private void switchCache(String filename, boolean create) {
        AudioCacheMap currentCache = getCache(filename);
        if (currentCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            currentCache.deleteListener = deleteListener;
            currentCache.statusListener = statusListener;
            // The entries of the map in use are merged into the registered one with mergeFrom only
            // when create is set and the registered map is a different object; then the registered
            // map takes over.
            if (create && cache != null && currentCache != cache) {
                currentCache.mergeFrom(cache);
            }
            cache = currentCache;
        }
        // Set in both branches, so a later LOADED broadcast for this name matches currentCacheKey.
        currentCacheKey = filename;
    }

    /**
     * Registers and saves the active map under currentCacheKey; with an empty key both calls do
     * nothing.
     */
    private void saveCurrent() {
        registerCache(currentCacheKey, cache);
        persistCache(currentCacheKey);
    }

    /**
     * Saves the active map under the given name, which need not be currentCacheKey, because a
     * SAVE_CACHE intent can name another file.
     */
    private void persistCache(String filename) {
        saveCache(filename, cache);
    }

    /**
     * Asks AudioCacheLoader to load another cache file so it can be merged into the active map and
     * then deleted. key must not be null. Empty keys, the active file and files already flagged by
     * markNotFound are skipped. Unlike loadFile, this does not set loadingFilename; the LOADED,
     * FILE_NOT_FOUND and ERROR handlers check MERGE_AND_DELETE on the result to route it.
     */
    public final void mergeCacheFile(String key) {
        if (key.length() <= 0 || isNotFound(this, key) || key.equals(currentCacheKey)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", key);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE", true);
        // A plain startService, whereas saves go through startForegroundService.
        startService(intent);
    }

    /**
     * Handles a loaded merge file. The current entries are merged into the map registered under
     * filename, and that map becomes the active map and is registered under currentCacheKey. Then
     * the file is deleted from app-private storage, the name is flagged as not found and its
     * registry entry is dropped. Returns false with no changes when the name is empty, equals the
     * active one, or has nothing registered, and the loader receiver then sends no LOADED
     * broadcast.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheKey)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                if (loadedCache != null) {
                    loadedCache.deleteListener = deleteListener;
                    loadedCache.statusListener = statusListener;
                    if (loadedCache != cache && cache != null) {
                        loadedCache.mergeFrom(cache);
                    }
                    cache = loadedCache;
                    // The merged map now stands for the active file, so it replaces the old map
                    // under currentCacheKey.
                    registerCache(currentCacheKey, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(filename);
                String absolutePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // the merged file is deleted in the background; the result is ignored
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                        }
                    }).execute(absolutePath);
                }
                // The flag keeps mergeCacheFile from asking for this file again once it is gone.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or a load of that same file is
     * still in flight; the loader receiver's results clear loadingFilename. A pendingCacheKey
     * equal to this name is cleared, since its load is now under way.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingCacheKey)) {
                pendingCacheKey = "";
            }
        }
    }

    /**
     * Item setters pass through to the active map and do nothing when it is null, such as after
     * onDestroy.
     */
    public final void setItemSizeStatus(String key, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeStatus(key, size, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    /**
     * Announces that a cache file was loaded, either as the active cache or for a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, so listeners cannot tell the two apart
     * from this broadcast alone.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four receivers. Each
     * receiver is registered only if it is not already present, and registering the saver and
     * loader receivers also resets savingFilename and loadingFilename to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward. The audio_cache channel is kept
        // quiet: low importance, hidden on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces a missing one or the shared EMPTY instance, so the status listener
        // set next is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // FileDownloader lifecycle broadcasts drive item status, the pending set and the download
        // counter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Results of saves started by saveCache.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Results of loads started by loadFile and by mergeCacheFile.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Results of AudioCacheUpdater, which this service starts for downloads that finished for
        // a cache other than the active one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown, and then unsaved
     * changes are saved. Both listeners are cleared before the map is dropped, because the map can
     * still be held in the static registry and would otherwise keep calling into this destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches start intents by action, so the intent and its action must not be null. START and
     * SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
     * currentCacheKey when FILENAME is missing or empty. DOWNLOAD and DELETE forward to download
     * and deleteItem. With START_NOT_STICKY, a killed service is not recreated unless new intents
     * are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.START")) {
        } else {
            String filename;
            if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentCacheKey != null && currentCacheKey.length() > 0) {
                    filename = currentCacheKey;
                }
                // With lastChangeTime 7000 and lastSaveTime 8000, an ONLY_IF_CHANGED request saves
                // nothing. Without the flag it always asks persistCache, which still skips a name
                // that is empty or already being saved.
                boolean onlyIfChanged = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isModifiedSinceSave()) {
                    persistCache(filename);
                }
            } else if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentCacheKey != null
                        && currentCacheKey.length() > 0) {
                    filename = currentCacheKey;
                }
                loadFile(filename);
            } else {
                if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.SET_ITEM")) {
                } else {
                    if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD")) {
                        String key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                        boolean overwrite = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.OVERWRITE", false);
                        boolean autoPlay = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT");
                        download(key, overwrite, autoPlay, autoPlayIntent);
                    } else if (action.equals("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE")) {
                        deleteItem(intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI"));
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A strict comparison: with no change since start both stamps are 0, so nothing counts as
     * modified.
     */
    private boolean isModifiedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the download counter reaches zero and on destroy. It writes the active map under
     * currentCacheKey only if the map changed since the last confirmed save.
     */
    private void saveIfChanged() {
        if (isModifiedSinceSave()) {
            saveCache(currentCacheKey, cache);
        }
    }

    /**
     * The shared builder keeps the title, icon and ongoing flag, and callers change only the
     * content text and progress. setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Read-only lookups on the active map. When the map is null they return CacheItem.empty(), an
     * empty string or false instead of throwing.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getItemKey(String filePath) {
        return cache != null ? cache.getItemKey(filePath) : "";
    }

    public final boolean isCached(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isAvailable(String key) {
        return cache != null && cache.hasItem(key);
    }

    /**
     * Deletes the downloaded file of a cached item and resets the item to not downloaded and
     * READY. It needs a non-empty key present in the active map and a network that NetworkUtils
     * reports as connected; otherwise it returns false. True means the request was taken, not that
     * the file is gone: FileDeleteTask does the deletion and the result arrives as DELETED or
     * ERROR. An item with an empty path returns true with no change.
     */
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isConnected() &&
                cache.contains(key)) {
            String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already missing only resets the item's flags, and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadNow(String key) {
        return download(key, false, false, null);
    }

    /**
     * A CANCEL request goes out only for items still QUEUED or DOWNLOADING. The result comes back
     * as a FileDownloader CANCELLED broadcast, and FileDownloaderReceiver updates the status and
     * the counter.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Requests a download of key into the active cache. Returns true when a request is already
     * pending, when the file is already present, or when a new request was sent. Returns false
     * when there is no map, the key is empty or the network is down. With overwrite false, an item
     * whose stored file exists is set READY and reported with ALREADY_IN_CACHE rather than
     * downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(key)) {
            return true;
        } else {
            if (cache != null && key != null && key.length() > 0) {
                if (!overwrite && cache.contains(key)) {
                    String path = cache.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                if (NetworkUtils.isConnected()) {
                    // Started only for a download that is sent, which each end decrements.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // QUEUED is set here; FileDownloaderReceiver later moves the item to
                    // DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
                    cache.setStatus(key, CacheItem.Status.QUEUED);
                    // The cache directory is created if missing so the downloader can write there.
                    // The target path is stored on the item before the request goes out, so
                    // getFilePath already returns it while the download runs.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    String target = cache.makeFilePath(key);
                    cache.setFilePath(key, target);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH", cache.getFilePath(key));
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", autoPlay);
                    // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME on each result with
                    // currentCacheKey to tell whether the result belongs to the map now in use.
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite argument only decides whether the existing-file check above is
                    // skipped; the downloader itself is always sent false.
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.OVERWRITE", false);
                    // text/html goes to the downloader as the only entry in the unacceptable MIME
                    // type list.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.lorlero.RuakRuakPikatanmp3.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);

                    // The key is added after the request is sent, so a second call for the same
                    // key returns true at the top without sending a new request.
                    addPendingDownload(key);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * ArraySet keeps keys unique, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when nothing is pending, because the set is then null, and false for a null key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Tells listeners that key already has a file at path, using the same FROM_URI and TO_PATH
     * pair as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results, which arrive for downloads finished for a cache file that
     * is not active. Results are matched by the KEY extra, and CANCELLED and ERROR act only on
     * keys that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                    // Playback is triggered through the PendingIntent carried on the result, when
                    // one is present.
                    if (autoplay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(
                                "com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent was cancelled
                            }
                        }
                    }
                    // A pending key also owes one decrement of the download counter. When the
                    // count reaches zero, unsaved changes are saved and the foreground
                    // notification is removed. For example, two pending downloads give a count of
                    // 2: the first SAVED leaves 1 and the notification stays, and the second
                    // brings the count to 0.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced, but the counter is left
                        // alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else {
                String key;
                if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                    key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.KEY");

                    if (key != null && key.length() > 0 && isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                    key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.KEY");
                    if (key != null && key.length() > 0 && isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of saves started by saveCache, ignoring any result for a name other than
     * savingFilename. Every outcome clears savingFilename, so a new save of that file may start,
     * and loads pendingCacheKey if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime. After CANCELLED or ERROR the cache
                    // still counts as modified, and saveIfChanged will save it again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                        loadFile(pendingCacheKey);
                        pendingCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. For merge requests, LOADED goes to mergeAndDelete,
     * FILE_NOT_FOUND flags the name and ERROR is dropped. Results of ordinary loads are matched
     * against currentCacheKey or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE", false);
                    // Merge results never touch loadingFilename, since mergeCacheFile never sets
                    // it. A successful merge counts as a change, so the new stamp makes the merged
                    // map due for saving.
                    if (mergeAndDelete) {
                        if (!mergeAndDelete(filename)) {
                            return;
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    } else if (filename.equals(currentCacheKey)) {
                        // With create set, switchCache picks up the map now registered under this
                        // name. If that map is a different object, the entries gathered while
                        // loading are merged into it.
                        switchCache(filename, true);
                        if (filename.equals(pendingCacheKey)) {
                            pendingCacheKey = "";
                        }
                        // Loading counts as a change, so the loaded and merged map gets saved
                        // later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else {
                String filename;
                if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE", false);
                    // A missing merge file is flagged so mergeCacheFile stops asking for it, and
                    // no error is broadcast for merges.
                    if (mergeAndDelete) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        return;
                    }

                    // For an ordinary load, a missing file is reported as a generic error, the
                    // same way as a failed load.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else if ("com.lorlero.RuakRuakPikatanmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        return;
                    }

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item status changes, AudioCache broadcasts,
     * notification progress and counter updates. A result applies to the active map when its
     * AUDIO_CACHE_FILENAME equals currentCacheKey or when the active map holds the key. DOWNLOADED
     * results for another cache file are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheKey = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUDIO_CACHE_FILENAME");
            // True only when the result names the active cache file; a missing extra counts as
            // another file.
            boolean currentCache = cacheKey != null && cacheKey.equals(currentCacheKey);
            String key;
            String path;
            String destination;
            // This test stands apart from the chain below, but the actions differ, so at most one
            // branch runs.
            if ("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentCache || cache.hasItem(key)) {
                        path = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The key becomes pending even when it was not queued through download
                        // here, so its end broadcast is matched.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                // An empty key returns before the hand-off to AudioCacheUpdater below.
                if (key == null || key.length() <= 0) return;
                if (currentCache || cache.hasItem(key)) {
                    path = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent was cancelled
                            }
                        }
                    }
                    // Read before the key is removed below. The counter is lowered for any result
                    // of the active cache and for pending keys of other caches.
                    boolean isPending = isPending(key);
                    boolean updateNotification = currentCache || isPending;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (updateNotification) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is passed to AudioCacheUpdater with the
                // SET_DOWNLOADED action, all of the original extras, and KEY and PATH added. Its
                // outcome returns through AudioCacheUpdaterReceiver. The hand-off needs a
                // non-empty cache name, key and destination.
                if (!currentCache) {
                    destination = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH");
                    if (cacheKey != null && !cacheKey.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            destination != null && !destination.isEmpty()) {
                        Intent updaterIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updaterIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.KEY", key);
                        updaterIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PATH", destination);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCache || cache.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.lorlero.RuakRuakPikatanmp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lorlero.RuakRuakPikatanmp3.extra.TOTAL_BYTES", 0L);
                    String destinationPath = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.TO_PATH");

                    // show only the file name of the destination path
                    String message = "";
                    // For example, /storage/music/a.mp3 becomes a.mp3. A backslash is tried only
                    // when no slash is found, and a path with neither separator is shown whole.
                    if (destinationPath != null) {
                        message = destinationPath;
                        int separatorIndex = message.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = message.lastIndexOf('\\');
                        }

                        if (separatorIndex >= 0) {
                            message = message.substring(separatorIndex + 1);
                        }
                    }

                    // Uses the shared builder under the same id as the foreground notification, so
                    // it updates that one notification. Both byte counts are cast to int; 512 of
                    // 2048 bytes shows a quarter-filled bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentCache || cache.hasItem(key))) {
                    // A cancelled item gets CANCELLED status, and pending removal and the counter
                    // follow the same rule as for DOWNLOADED.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (currentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                key = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI");
                // Unlike DOWNLOADED, an error for another cache file whose key the active map does
                // not hold is dropped entirely.
                if (key == null || key.length() <= 0 || !currentCache && !cache.hasItem(key)) return;
                cache.setStatus(key, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on with the item key; otherwise the
                // generic error, which carries an empty FILE, is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.lorlero.RuakRuakPikatanmp3.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // Same rule as for CANCELLED: results for the active cache or for pending keys
                // release one count, and the last one saves changes and leaves the foreground.
                if (currentCache || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
