/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It persists each step's PlaylistStatus in SharedPreferences so other components can query
 * progress through the static helpers, and it reports every outcome as a local broadcast. A
 * successful load or expansion replaces the static currentPlaylist, which later expand and save
 * requests read. A cancel request is handled in onStartCommand on the main thread, which sets
 * flags that the running or next worker job checks once its step finishes.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio427354_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names; trimmed by one character it also gives the
     * preferences file name.
     */
    static final String ACTION_PREFIX =
            "com.lorlero.RuakRuakPikatanmp3.Audio427354.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Carried both in request intents and in the saved, loaded, not-loaded and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME";

    /**
     * Age limit for a load; 0 or less disables the staleness check in loadPlaylist, and an absent
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // used when expanding the playlist
    private static final String EXTRA_FILES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a filename extra is present; a null or empty filename makes the save
     * after expanding fail with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Holds the enum name of the status current when a not-loaded or error broadcast was sent.
     */
    private static final String EXTRA_STATUS =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Drops the trailing dot, so the preferences name is the prefix without its final '.'.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance; it is replaced only by a successful load or
     * expansion or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled on the main thread while the
     * worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * The name is given to the worker thread IntentService creates.
     */
    public Audio427354_PlaylistManager() {
        super("Audio427354_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IO error. All but a
     * cancel set a status; a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader per call replaces the field, so a cancel from onStartCommand reaches the
        // load now in progress.
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                // Time is taken before opening, so the age is measured from the start of this
                // load.
                final long currentMillis = System.currentTimeMillis();
                fileTask.open(this, filename);

                // A cancelled open returns null without setting a status, leaving onHandleIntent's
                // cancel check to record CANCELLED_LOADING.
                if (fileTask.isCancelled() || fileTask.hasError()) {
                    if (fileTask.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // currentMillis the age exceeds the limit and the result is STALE; a timestamp
                    // later than now gives a negative age, which is also STALE.
                    long fileAge = (currentMillis - fileTask.timestamp);

                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // The playlist is read only after the checks pass; AudioService is told before the
                // caller stores it and broadcasts.
                Playlist playlist = fileTask.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException ex) {
                // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
     * a write failure, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing; with status SAVING, onDestroy leaves this loader
            // uncancelled so the write is not cut off.
            fileTask = new Playlist.PlaylistLoader(playlist);

            if (fileTask != null) {
                try {
                    fileTask.write(this, filename);
                    savedPlaylist = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN when none was stored; Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Updates the field and preferences together so the static queries match what this service is
     * doing.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is taken from the field, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read only the persisted value, so they work without a running service and show
     * the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Puts a max age of 0, so loads built here never report STALE; the caller still has to start
     * the service with it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio427354_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L); // no limit
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled unless a save is under way; the expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
                fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            86400000L); // one day

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation outranks the result: even a playlist that loaded gives
            // CANCELLED_LOADING, and currentPlaylist stays unchanged.
            if (cancelled || (fileTask != null && fileTask.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on this success path, before the loaded
                    // broadcast carrying the playlist id is sent.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // STALE, NOT_FOUND or ERROR_LOADING here.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expanded = null;
            // A local snapshot, so a setCurrentPlaylist call during expansion does not change the
            // playlist being expanded.
            final Playlist origPlaylist = currentPlaylist;

            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = origPlaylist.id;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes the empty-string check, and savePlaylist later rejects it.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            // A cancel that arrived earlier stops the request before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else if (origPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(origPlaylist.id,
                                                            origPlaylist.name);

                    if (expander != null) {
                        String[] tracks = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] types = resources.getStringArray(typesResId);
                        // Description, artwork, source and options come from the original; tracks,
                        // titles, descriptions and types come from the four resource arrays.
                        expander.description = origPlaylist.description;
                        expander.artwork = origPlaylist.artwork;
                        expander.source = origPlaylist.source;
                        expander.options = origPlaylist.options;
                        expanded = expander.expand(tracks, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel that reached the expander during expand takes priority over any result it
            // built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, and is called before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced after AudioService has been notified and before the expanded
                    // broadcast is sent.
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                // Saves the expanded playlist itself, so the status goes EXPANDED, SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; when none is loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the cancel takes effect
            // while a worker job is still running; stopSelf then leads to onDestroy, which cancels
            // again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
