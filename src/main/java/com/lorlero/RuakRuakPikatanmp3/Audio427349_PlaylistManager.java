/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress through setStatus, which keeps the
 * status in a field and also writes it to shared preferences, so the static readStatus helpers can
 * answer from any context wrapper. The playlist in use sits in the static currentPlaylist. A
 * successful load or expand stores it there as its broadcast goes out, and EXPAND and SAVE start
 * from whatever it holds. CANCEL is handled on the main thread in onStartCommand, which flags and
 * cancels the active loader or expander; the worker checks these after its step.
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
 * Results go out as local broadcasts, so only receivers in this app's process hear them; errors
 * carry the status name and, where known, the filename or playlist id.
 */
public class Audio427349_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays reachable through the package-level getter and setter.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio427349_PlaylistManager() {
        super("Audio427349_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel *any* request by setting a flag and allowing the service to finish
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running or pending.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Once saving has started, the loader is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // During SAVING the loader field holds the writer created in savePlaylist, which is
            // why that state is skipped above.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Loads, expands and saves playlists.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a working status first, so readStatus reports LOADING, EXPANDING or
        // SAVING while the step runs.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // The default is 24 × 60 × 60 × 1000 = 86400000 ms; loadIntent sends 0, which
                // turns the age check off in loadPlaylist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Load the playlist specified in the intent
                if (filename != null && !"".equals(filename)) {
                    // Returns null when the file is stale, missing, unreadable or the load was
                    // cancelled; the status set inside tells these cases apart.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled loader counts as cancelled, as loadPlaylist builds
                    // nothing in that case. The expander field persists from any earlier expand in
                    // this instance, so its cancelled state also ends a load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The cancel broadcast carries the filename but no playlist id, since
                        // nothing was built.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent with this broadcast is the one loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached for a null or empty filename, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so a change to currentPlaylist during expansion
                // does not affect this run.
                final Playlist srcPlaylist = currentPlaylist;
                String expandedPlaylistId = null;
                Playlist playlist = null;
                if (srcPlaylist != null) {
                    expandedPlaylistId = srcPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save only when the caller asked for it and the filename is not empty; a null
                    // filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(saveFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel flagged before this point ends the request before the expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a CANCEL arriving on the
                            // main thread can call cancel on it.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copied from the source so the expanded playlist keeps its
                                // description, artwork, source and options.
                                expander.description = srcPlaylist.description;
                                expander.artwork = srcPlaylist.artwork;
                                expander.source = srcPlaylist.source;
                                expander.options = srcPlaylist.options;
                                // The four arrays are handed over as read; each is taken from its
                                // own resource id.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand is caught here, and the request ends
                    // without saving or broadcasting an expanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is set before the save, so when saving follows, the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist; the broadcast below then
                        // replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (save) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even before savePlaylist checks its arguments; a null current
                // playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so any context wrapper can
     * call them without holding a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces the loader field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the cache age.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);
                // Nothing is returned if the load was cancelled or failed; a failure sets
                // ERROR_LOADING
                if (!loader.isCancelled() && !loader.hasError()) {
                    // For example, now 10000 and timestamp 4000 give an age of 6000; with
                    // maxAgeMillis 5000 the file counts as STALE and nothing is read.
                    final long cacheAgeMillis = now - loader.timestamp;
                    // A negative age, meaning a timestamp ahead of the clock, is also treated as
                    // stale; a maxAgeMillis of 0 or less skips the whole test.
                    if (maxAgeMillis > 0 && (cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMillis)) {
                        // The cached playlist is older than maxAgeMillis
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Give the user the freshly loaded playlist
                        playlist = loader.read(this);
                        // FRESH is set only after read returns, so a failure while reading ends in
                        // the IOException branch with ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from ERROR_LOADING, so receivers of
                // the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // the error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the playlist for writing; keeping it in the field is what
            // onDestroy checks against while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error broadcast below is only reached on bad arguments
                // or an IOException from write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra of this instance's broadcasts, while the stored copy serves
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    // Prefix of the actions and broadcasts of this service.
    public static String getActionPrefix() {
        // For example, the load action becomes
        // "com.lorlero.RuakRuakPikatanmp3.Audio427349.PlaylistManager.action.LOAD". PACKAGE is a
        // compile-time constant, so this works even while the earlier action fields are being set
        // up.
        return PACKAGE + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The extra keys use a fixed prefix without the Audio427349 part, unlike the actions built
     * from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME";

    // A cached playlist older than this is not used.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // PlaylistManager can broadcast these actions.
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String PACKAGE = "com.lorlero.RuakRuakPikatanmp3.Audio427349";
    private static final String PREFERENCES = "PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    static Intent loadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427349_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sending 0 means a load started through this intent never treats the cached file as
        // stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // The loaded playlist is kept in currentPlaylist; the broadcast only carries its id.
    private void broadcastPlaylistLoaded(final Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that reads it on this broadcast
            // sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // The expanded playlist is kept in currentPlaylist; the broadcast only carries its id.
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the shared playlist is replaced before the broadcast goes out.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Either identifier may be null and is then left out; load errors pass a filename, expand
     * errors pass a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The same file name is used by readStatus, so both sides agree on where the status lives.
        final SharedPreferences preferences = getSharedPreferences(PACKAGE + "." + PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN is returned when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE + "." + PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // The stored text is turned back into the enum by name, matching what saveStatus
            // writes.
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
