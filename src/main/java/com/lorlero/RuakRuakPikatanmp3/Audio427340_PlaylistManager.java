/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on its
 * worker thread, while cancel requests are acted on at once on the main thread in onStartCommand.
 * Each job records its progress through setStatus, which keeps the status both in a volatile field
 * and in private SharedPreferences, so the static helpers can read it from any context. Outcomes
 * go out as local broadcasts whose actions share the prefix from getActionPrefix. A loaded or
 * expanded playlist becomes the static currentPlaylist and is also handed to AudioService; later
 * EXPAND and SAVE jobs work on that playlist, so they need a prior load, expand or
 * setCurrentPlaylist.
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

public class Audio427340_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by all instances and static callers; it is replaced after a
     * successful load or expand and is the input of expand and save jobs.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send its name, and onDestroy leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread by each job and read on the main thread by onStartCommand and
     * onDestroy to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives and not reset anywhere in this class, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio427340_PlaylistManager() {
        super("Audio427340_PlaylistManager");
    }

    /**
     * Sets max age 0, which makes loadPlaylist skip the staleness check; onHandleIntent falls back
     * to one day only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio427340_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or cancelled or in error after
     * open. Each of these except a cancel sets its own status; onHandleIntent reports a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so a CANCEL in onStartCommand or onDestroy can
        // flag this loader while open or read runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // If open ended cancelled without an error, no status is set here and null is
                // returned, leaving onHandleIntent to report the cancel.
                if (!(loader.isCancelled() || loader.hasError())) {
                    // Example: with a max age of 86,400,000 ms (one day) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the status becomes
                    // STALE; a timestamp after now gives a negative age and is also STALE.
                    long age = now - loader.timestamp;

                    // A positive max age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent checks for a cancel and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file writeStatus fills, so code outside the service sees the last
     * persisted status; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Lets other code choose the playlist that the next EXPAND or SAVE job works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy does not cancel the loader, so the write below can
        // finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Updates the field and preferences together so the in-process value and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so callers set the error status before calling this;
        // the filename and playlist id extras are added only when non-null.
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written, so a readStatus right after this sees the new
     * status.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status rather than the field, so they work without a
     * running instance of the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix, which both senders
     * and receivers must use.
     */
    public static String getActionPrefix() {
        return "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every job reports through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running load is flagged
        // CANCELLED, and an active expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent, because the worker thread takes intents
            // in order and would reach CANCEL only after the running job; this runs on the main
            // thread at once and flags the active loader and expander.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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

        // The CANCEL intent still goes to the superclass and is queued, where onHandleIntent just
        // returns for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME");
            // One day is used only when the intent has no max-age extra.
            long maxAgeMillisecs = intent.getLongExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The load counts as cancelled if a CANCEL arrived or the loader or expander reports
            // cancelled, including an expander left from an earlier EXPAND job on this instance.
            if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Its status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if none was set.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

            return;
        }

        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the static playlist, so it depends on an earlier load or
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id names a string-array resource; the four arrays go to expand in the order
            // files, titles, descriptions, track types, and a missing extra gives 0.
            int filesResId = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copied onto the expander so the built playlist keeps the source
                        // playlist's metadata.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.source = playlist.source;
                        expander.options = playlist.options;

                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before the broadcast and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                if (isSaveAfterExpanding) {
                    // Runs on the same worker thread, so the status goes from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING before the next queued intent starts.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME");

            // Saves whatever the static playlist is now; if it is null, savePlaylist reports
            // ERROR_SAVING with this filename.
            savePlaylist(currentPlaylist, filename);

            return;
        }

        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // This is handled in onStartCommand
            return;
        }
    }

}
