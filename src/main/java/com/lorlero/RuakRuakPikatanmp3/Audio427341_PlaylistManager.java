/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader. EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources. SAVE writes the current playlist. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static helpers while broadcasts carry the field's value. CANCEL skips the queue in
 * onStartCommand and flags the running loader or expander.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427341_PlaylistManager extends IntentService {

    /**
     * Request actions are the prefix plus a suffix; startService intents must use these exact
     * strings to match the branches in onHandleIntent.
     */
    private static final String LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Outgoing broadcast actions; every broadcast also adds CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String STATUS =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS";

    private static final String FILENAME =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME";

    private static final String FILES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String MAX_AGE_MILLISECS =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under the SETTINGS preferences file; storeStatus writes it and readStatus reads it, so
     * both must use this same name.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    private static final String SETTINGS =
            "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager";

    /**
     * Because this is a method, the static fields above can use it while they are being
     * initialised.
     */
    public static String getActionPrefix() {
        return "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.";
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, so volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for every load and save, and kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a single service instance, because an IntentService stops once its
     * queue is empty; load and expand replace it on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    public Audio427341_PlaylistManager() {
        super("Audio427341_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio427341_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // used when the extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Works from any ContextWrapper, so activities can query state without binding; gives UNKNOWN
     * when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper
                .getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns null on staleness, a loader error, a missing file or an IOException; the status set
     * here tells onHandleIntent which one occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Time is taken before open, so the age is measured from the moment loading started.
            long currentTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasError()) {
                long fileAge = currentTime - loader.timestamp;
                // Example: maxAgeMillis 86400000 and a file stamped 90000000 ms ago gives fileAge
                // above the limit, so the status is STALE and the file is never read.
                if (maxAgeMillis > 0) {
                    // A negative age means the stored timestamp lies in the future, which is also
                    // treated as stale.
                    if (fileAge < 0 || fileAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast
        // that names the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The write goes through a new loader that wraps the playlist; while the status is SAVING,
        // onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status rather than the field, so they reflect the latest
     * setStatus even after the service instance has ended.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field and the stored preference are updated together, and the broadcast helpers read the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFERENCE, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress; an
        // active expander is always cancelled.
        if (!(status == PlaylistStatus.SAVING) && 
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as startService is called, even while the
        // worker is busy with an earlier intent, which is why CANCEL takes effect here.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, and they later reach the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancellation seen through the service flag, the loader or the expander reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);

                } else {
                    // This path is reached with the status left at STALE, NOT_FOUND or
                    // ERROR_LOADING, and the broadcast carries it in the STATUS extra.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist; otherwise it reports ERROR_EXPANDING without an id.
                Playlist expandingPlaylist = Audio427341_PlaylistManager.currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // The id is kept so error broadcasts after expansion still name the source
                // playlist.
                String playlistId = expandingPlaylist.id;

                // The resource ids default to 0, so callers must supply all four arrays.
                int filesArrayResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesArrayResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);

                boolean saveAfterExpanding = false;
                // Only an empty filename blocks saving here; a null filename passes, and
                // savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filename))) {
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes its id, name, description, artwork, source and
                        // options from the current playlist, and its tracks come from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            expander.description = expandingPlaylist.description;
                            expander.artwork = expandingPlaylist.artwork;
                            expander.source = expandingPlaylist.source;
                            expander.options = expandingPlaylist.options;
                            playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Cancellation is checked after expand returns, because expander.cancel can arrive
                // from the main thread while expand is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // Saving runs after the expanded broadcast, so the stored status moves from
                    // EXPANDED to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the static current playlist; a missing playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(Audio427341_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver calling getCurrentPlaylist
            // sees this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the filename, without a status extra.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always included; load errors pass a filename and expand errors pass a playlist id,
     * and a null value leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
