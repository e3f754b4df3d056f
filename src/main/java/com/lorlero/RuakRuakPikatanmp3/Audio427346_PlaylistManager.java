/*
 * Runs playlist requests one at a time on a background worker: it loads a saved playlist file,
 * expands the last loaded playlist from string-array resources, saves a playlist to a file, or
 * cancels the current work. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * go out as local broadcasts carrying the file name, playlist id or status. Expand and save both
 * work on the static lastLoadedPlaylist, which a successful load or expand sets, so a load must
 * succeed before either of them has anything to work on.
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
 * As an IntentService, its onHandleIntent runs on a single worker thread for each queued intent in
 * turn, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio427346_PlaylistManager extends IntentService {
    /**
     * Request and broadcast actions share this prefix, and getActionPrefix exposes it; extras use
     * the separate EXTRA_PREFIX below.
     */
    public final static String ACTION_PREFIX = "com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.";

    public final static String EXTRA_PREFIX = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The names from here to ACTION_ERROR are the broadcast actions the service sends back; the
     * four above are the requests it accepts.
     */
    public final static String ACTION_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    public final static String ACTION_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public final static String ACTION_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    public final static String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a PlaylistStatus name() so receivers can tell which failure or outcome occurred.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * File name of the private SharedPreferences that store the persisted status under STATUS_KEY.
     */
    private static final String STATUS_PREFS_NAME = "com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) reads or
     * cancels them while the worker thread replaces and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by an ACTION_CANCEL request and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance, which is destroyed once its queue is
     * empty; read by expand and save and replaced by the load and expand broadcasts.
     */
    private static Playlist lastLoadedPlaylist;

    /**
     * Builds an explicit intent aimed at this class, so only this service receives the load
     * request.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, context,
                Audio427346_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 means the saved playlist never goes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result;

        result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs;

        prefs = wrapper.getSharedPreferences(STATUS_PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName;

                statusName = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return (result);
    }

    /**
     * EXPANDING counts as loading here, so the two states share one check.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status;

        status = getStatus(wrapper);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return(getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, matching the expand branch that may end with savePlaylist.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status;

        status = getStatus(wrapper);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return(ACTION_PREFIX);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio427346_PlaylistManager() {
        super("Audio427346_PlaylistManager");
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so they reach only receivers registered in
     * this app's process.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not marked
     * cancelled; a pending or running load or expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Keeps the volatile field and the persisted value in step; broadcasts read the field and the
     * static helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(STATUS_PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit;

            edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, value.name());

                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();

        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, which the caller has just set to the failure or
     * cancel state being reported.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent;

        intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action;

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAgeMillisecs;
                Playlist playlist;
                Intent broadcastIntent;

                // LOADING is stored before any file access, so isLoading is true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty name skips loading entirely and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename,
                            maxAgeMillisecs);

                    // Any of three cancel signals wins over the result, even when a playlist was
                    // read.
                    if (cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander
                            .isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        // Status stays FRESH as set by loadPlaylist; this broadcast also stores
                        // the playlist as lastLoadedPlaylist.
                        broadcastPlaylistLoaded(filename, playlist);

                        return;
                    }

                    // No playlist and no cancel. The status loadPlaylist left behind (STALE,
                    // NOT_FOUND or ERROR_LOADING) goes out with this broadcast.
                    broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist loadedPlaylist;

                // EXPANDING is stored even when there is nothing to expand; that case ends as
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);

                loadedPlaylist = lastLoadedPlaylist;

                if (loadedPlaylist != null) {
                    Playlist playlist;
                    String playlistId;
                    final int filesResId;
                    final int titlesResId;
                    final int descriptionsResId;
                    final int trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;

                    // The id is kept so error broadcasts can name the playlist even after a
                    // cancel.
                    playlistId = loadedPlaylist.id;
                    playlist = null;

                    // A missing resource id falls back to 0, and getStringArray(0) then throws
                    // Resources.NotFoundException, which nothing here catches.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);

                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);

                    descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An empty name turns saving off, while a null name leaves it on, so
                    // savePlaylist later reports ERROR_SAVING for it.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    // A cancel that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, loadedPlaylist.id);

                        playlist = null;

                        return;
                    } else {
                        Resources res;

                        res = getResources();

                        if (res != null) {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypeStrs;

                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread while expand runs.
                            this.expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.name);

                            if (this.expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res
                                        .getStringArray(descriptionsResId);
                                trackTypeStrs = res
                                        .getStringArray(trackTypesResId);

                                // The expanded playlist keeps the description, artwork, source
                                // and options of the loaded one.
                                this.expander.description = loadedPlaylist.description;
                                this.expander.artwork = loadedPlaylist.artwork;
                                this.expander.source = loadedPlaylist.source;
                                this.expander.options = loadedPlaylist.options;

                                playlist = this.expander.expand(files, titles,
                                        descriptions, trackTypeStrs).build();
                            }
                        }
                    }

                    // A cancel during expand wins over a built playlist: the result is dropped and
                    // CANCELLED_EXPANDING is reported.
                    if (this.expander != null && this.expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    if (playlist != null) {
                        // Order matters: status first, then AudioService, then the broadcast that
                        // replaces lastLoadedPlaylist, then an optional save that moves the status
                        // on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastLoadedPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename;
                Playlist playlist;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = lastLoadedPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action;

            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf with no start id stops the service even if other intents are still
                // queued, which leads to onDestroy.
                this.stopSelf();
            }
        }

        // The superclass call still queues the cancel intent, and onHandleIntent does nothing for
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Lets other code set or read the shared playlist that the expand and save requests use.
     */
    static void setLastLoadedPlaylist(Playlist playlist)
    {
        lastLoadedPlaylist = playlist;
    }

    static Playlist getLastLoadedPlaylist()
    {
        return(lastLoadedPlaylist);
    }

    /**
     * Failure paths fall through to ERROR_SAVING: a null playlist, a null or empty filename, or an
     * IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // The loader wraps the playlist to write it, and the field is set so onDestroy
                // sees the SAVING status and leaves it alone.
                this.loader = new Playlist.PlaylistLoader(
                        playlist);

                if (this.loader == null) {
                    return;
                }

                try {
                    this.loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    // Returning here skips the error report at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. Only a
     * fresh read is also handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result;

        // A new loader replaces any earlier one, so the cancel checks in onHandleIntent look at
        // this read.
        this.loader = new Playlist.PlaylistLoader();

        result = null;

        if (this.loader != null) {
            try {
                long now;

                // The time is taken before the file is opened, so the age is measured from when
                // the request started.
                now = System.currentTimeMillis();

                this.loader.open(this, filename);

                // On cancel this returns null and leaves the status unchanged; a loader error
                // sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long diff;

                    // The timestamp comes from the file opened above; for example, with a one-day
                    // max age of 86400000 ms and a file written 90000000 ms ago, diff exceeds the
                    // max and the result is STALE.
                    diff = now - this.loader.timestamp;

                    // check to see if the playlist is too old
                    if (maxAgeMillisecs > 0
                            && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                        return (result);
                    }

                    // The body is read only after open and the age check succeed.
                    result = this.loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // update the AudioService with the newly-loaded
                    // playlist
                    AudioService.onPlaylistLoaded(result);
                } else if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return (result);
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e1) {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * Only the playlist id goes in the broadcast; receivers get the playlist itself through
     * getLastLoadedPlaylist, which now returns the expanded one, so a later save writes it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent;

            intent = new Intent();

            intent.setAction(ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            lastLoadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Like broadcastPlaylistExpanded, it stores the playlist as lastLoadedPlaylist before sending,
     * so a receiver reading it on the broadcast gets this playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent;

            intent = new Intent();

            intent.setAction(ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            lastLoadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }
}
