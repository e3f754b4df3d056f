/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. onHandleIntent picks the branch
 * from the intent action. Load opens and reads a file through a PlaylistLoader. Expand builds a
 * new playlist from four string-array resources through a PlaylistExpander. Save writes the
 * current playlist through a PlaylistLoader. The resulting playlist sits in a static field behind
 * static accessors, and each status change is kept both in a volatile field and in
 * SharedPreferences so other components can query it. Cancel requests are handled in
 * onStartCommand on the main thread, ahead of the queue.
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

/**
 * Loads, expands, or saves a playlist in the background
 */
public class Audio427355_PlaylistManager extends IntentService {

    /**
     * Receivers must match these exact strings; the extra prefix differs from the action prefix,
     * so build keys only from these constants.
     */
    private static final String ACTION_PREFIX = "com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.";
    private static final String PREFS_NAME = "com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager";

    // broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // actions handled by this service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // required parameters for LOAD action
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // required parameters for EXPAND action
    // resource IDs of the string arrays used to expand the playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // optional parameter for the EXPAND action
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // optional parameters to describe status if any of the broadcast actions receive
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // broadcaster
    private LocalBroadcastManager broadcaster;

    // service control
    private volatile boolean cancelled;

    // loader
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander for the job in progress are kept in volatile fields so the main
     * thread (onStartCommand, onDestroy) can cancel what the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    // current status of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives any
     * one service instance within the process.
     */
    private static Playlist currentPlaylist;


    // constructor
    public Audio427355_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio427355_PlaylistManager.class.getSimpleName());
    }



    @Override
    public void onCreate() {
        // get a broadcaster since we'll be using one later in this class
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // stop playlist loader (unless saving) and expander when the service is destroyed
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while status is SAVING, because at that point it is the
            // writer created by savePlaylist. Its state is set directly instead of going through a
            // cancel method.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the job being handled. Nothing in this class clears the
        // cancelled flag, so it also applies to later LOAD and EXPAND intents handled by this
        // instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any running load or expand
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stop service if running
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }



    // Switch on intent
    // ACTION_LOAD - load a playlist from file and broadcast the result
    // ACTION_EXPAND - expand the current playlist, save it afterwards only if requested and expanded successfully
    // ACTION_SAVE - save the current playlist to file
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; a value of zero or less turns off the
                // age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // load Playlist
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns: the service flag
                    // first, then either worker reporting cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send broadcast to update UI
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // sending broadcast with status playlist loaded
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null but not because of a cancel, so EXTRA_STATUS
                        // carries the reason loadPlaylist recorded. For example, a file written
                        // two days ago under the 24-hour default gives STALE. A missing file gives
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // sending broadcast with status playlist not loaded
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send broadcast to update UI
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();


                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each resource extra defaults to 0, which is not a valid resource ID, so
                    // callers must supply all four for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);


                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is requested only when the flag is set and the filename is not the
                    // empty string. A null filename passes this test, but savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand Playlist
                    Playlist expandedPlaylist = null;

                    // A cancel that arrives before expansion starts returns early, without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send broadcast to update UI
                        sendErrorBroadcast(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {

                            // The expander receives the current playlist's id and name. The other
                            // fields are copied just below, so the expanded playlist keeps the
                            // same identity.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                // The expanded playlist reuses the current playlist's description,
                                // artwork, source and options.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.source = playlist.source;
                                expander.options = playlist.options;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types, each read from its own resource ID.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expand() takes priority over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send broadcast to update UI
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the static current playlist is replaced
                        // and before the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // sending broadcast with status playlist expanded
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread, right after the expanded
                        // broadcast. Status moves EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and a second broadcast (saved or error) follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send broadcast to update UI
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send broadcast to update UI
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, because the expand path also calls it.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The writer is stored in the loader field so onDestroy can see it. A null playlist, a null or
     * empty filename, or an IOException from write all end in ERROR_SAVING with an error
     * broadcast. Its filename extra is left out when the filename is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // send broadcast to update UI
        sendErrorBroadcast(filename, null);
    }


    /**
     * Returns null on any outcome other than a fresh read, and status records which outcome it
     * was. If the loader comes back cancelled without an error, status stays LOADING and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open(), so time spent opening does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp one hour earlier, age is
                    // 3600000 and the file is read. A timestamp later than now makes age negative,
                    // which is treated as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The file is read only after the age test passes. AudioService is
                        // notified right after the read, before the caller broadcasts.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * commit() writes synchronously, so the stored status is in place before the broadcast that
     * follows setStatus.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status, so no service instance is needed. UNKNOWN is returned until the
     * first setStatus call. valueOf reverses the name() written by storeStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * Written by the worker thread after a load or expand, and read by ACTION_EXPAND and
     * ACTION_SAVE as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * Like the two checks below, this uses the persisted status rather than the volatile field, so
     * it works from any component that has a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    // if currently handling a save operation, or expand with subsequent save operation
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }


    /**
     * The field feeds EXTRA_STATUS in the broadcasts, and the key "STATUS" is the one getStatus
     * reads. Both must be set together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }



    /**
     * Max age 0 makes loadPlaylist skip the age check, so a file that opens is read whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427355_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }




    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // sending broadcast saved status
        broadcaster.sendBroadcast(broadcastIntent);
    }



    /**
     * EXTRA_STATUS is taken from the current status field, so callers must call setStatus before
     * this method for the broadcast to carry the right reason.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // sending broadcast error status
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action constant in this class starts with this prefix, so receivers can use it to
     * recognise this service's actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
