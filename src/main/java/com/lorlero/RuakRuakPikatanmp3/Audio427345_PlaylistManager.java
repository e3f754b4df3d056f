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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio427345_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.action.LOAD";
    /**
     * All actions and broadcasts share the prefix from getActionPrefix(), which matches the
     * literal start of ACTION_LOAD, so every action lives in one namespace.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast sent when playlist has been loaded
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast sent when playlist has been expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast sent when playlist has been saved
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast sent when error has occurred
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME";
    /**
     * A long value in milliseconds. 0 or less means no age limit. If a LOAD intent lacks this
     * extra, onHandleIntent uses a 24-hour default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS";

    // Shared preferences
    private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager";
    /**
     * The value stored here is PlaylistStatus.name(), and readStatus parses it with valueOf.
     * Renaming an enum constant makes an older stored value throw IllegalArgumentException.
     */
    private static final String SHAREDPREFS_STATUS = "STATUS";

    //region  Members
    // Playlist that has been loaded most recently
    private static Playlist currentPlaylist;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Status
    private volatile PlaylistStatus status;

    // Cancelled?
    private volatile boolean cancelled;
    //endregion

    //region  Creation
    public Audio427345_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio427345_PlaylistManager");

        // This is the in-memory copy only. The persisted copy, which readStatus and the static
        // checks see, keeps its last value across service instances until setStatus overwrites it.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the action prefix to use.
     *
     * @return Action prefix
     */
    public static String getActionPrefix() {
        return "com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.";
    }

    /**
     * Creates an Intent to load the specified playlist, regardless of its age.
     *
     * @param context     Context
     * @param filename    Filename of playlist
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so this intent always loads regardless of age. Without the
        // extra, the 24-hour default would apply.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return intent;
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename          Filename
     * @param maxAgeMillisecs   Maximum age in milliseconds, above which the playlist will
     *                          not be used; 0 or less for no limit
     * @return Playlist, or null if not successful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from when the read started.
                // For example, now = 1,000,000 and timestamp = 900,000 gives an age of 100,000 ms.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.open(Audio427345_PlaylistManager.this, filename);

                // On cancel the status is left as the caller set it, normally LOADING. A failure
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageOfPlaylistMillisecs = currentTimeMillisecs - loader.timestamp;
                // Only with a positive limit, a timestamp in the future (negative age) or an age
                // above the limit counts as STALE. With a limit of 86,400,000, an age of 100,000
                // passes.
                if (maxAgeMillisecs > 0 && (ageOfPlaylistMillisecs < 0 || ageOfPlaylistMillisecs > maxAgeMillisecs)) {
                    newStatus = PlaylistStatus.STALE;

                    setStatus(newStatus);
                    return playlist;
                } else {
                    // Extract the playlist
                    playlist = loader.read(Audio427345_PlaylistManager.this);
                }

                newStatus = PlaylistStatus.FRESH;

                setStatus(newStatus);

                // AudioService is notified before onHandleIntent assigns currentPlaylist, so at
                // this point getCurrentPlaylist() still returns the previous playlist.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one or NOT_FOUND is never reported.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }
    //endregion

    /**
     * Reads the current status.
     *
     * @param contextWrapper   Context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the preference has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = "";

        // Read the status from shared preferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHAREDPREFS_STATUS)) {
                statusName = preferences.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Gets the current playlist.
     *
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist using the specified filename.
     *
     * @param playlist  Playlist
     * @param filename  Filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename ends in ERROR_SAVING plus an ERROR
        // broadcast, and nothing is written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING must be set before writing, because onDestroy does not cancel the loader while
        // the status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a CANCEL arriving now targets this writer rather than an earlier
        // reader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(Audio427345_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Checks if a playlist is currently being expanded.
     *
     * @param contextWrapper Context
     * @return True if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works from any context without a running service
        // instance.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the PlaylistManager is currently loading or expanding.
     *
     * @param contextWrapper Context
     * @return True if the PlaylistManager is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the PlaylistManager is currently saving or expanding.
     *
     * @param contextWrapper Context
     * @return True if the PlaylistManager is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    //region  Service life-cycle
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If playlist is being loaded, try to cancel it
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // If playlist is being expanded, try to cancel it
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
            final String action = intent.getAction();

            // CANCEL is handled here, on the main thread, because onHandleIntent processes queued
            // intents one at a time and would only see it after the running job had finished. The
            // flag stays set for the rest of this instance.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop this service immediately
                stopSelf();
            }
        }

        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions on a worker thread.
     * <p/>
     * LOAD reads the playlist named by the filename extra. On success it broadcasts
     * PLAYLIST_LOADED with the filename and playlist ID; otherwise it broadcasts
     * PLAYLIST_NOT_LOADED with the status and filename, or ERROR.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the playlist
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when the intent lacks the
                // max-age extra.
                long defaultMaxAgeMillisecs = 1000L * 60 * 60 * 24;  // 24 hours

                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a cancel that arrived mid-read ends in
                // CANCELLED_LOADING and nothing is published.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                boolean successfullyLoaded = (playlist != null);

                if (successfullyLoaded) {
                    if (playlist != null) {
                        // Send broadcast intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a successful load, so a failed LOAD
                        // keeps the previous playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Send broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or FRESH if read returned null.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the most recently loaded playlist, so a LOAD must have succeeded
                // earlier in this process.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                String playlistID = originalPlaylist.id;

                Playlist expandedPlaylist = null;

                // All four resource IDs are needed. A missing extra defaults to 0, which is not a
                // valid resource ID for getStringArray.
                int filesAndroidResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesAndroidResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsAndroidResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesAndroidResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still reads the save flag, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, originalPlaylist.id);

                    return;
                } else if (originalPlaylist != null) {
                    // Perform the expansions
                    Resources androidResources = getResources();
                    if (androidResources != null) {
                        // Kept in a field so that cancel and onDestroy can reach it during
                        // expansion.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            String[] filesArray = androidResources.getStringArray(filesAndroidResID);
                            String[] titlesArray = androidResources.getStringArray(titlesAndroidResID);
                            String[] descriptionsArray = androidResources.getStringArray(descriptionsAndroidResID);
                            String[] trackTypesArray = androidResources.getStringArray(trackTypesAndroidResID);

                            // Copy expansion parameters from the current playlist
                            expander.description = originalPlaylist.description;
                            // The expander inherits the original playlist's description, artwork,
                            // source and options.
                            expander.artwork = originalPlaylist.artwork;
                            expander.source = originalPlaylist.source;
                            expander.options = originalPlaylist.options;

                            expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray);

                            // The playlist that build returns replaces the expanded playlist, and
                            // only that result is published.
                            expandedPlaylist = expander.build();
                        }
                    }
                }

                // Checked after expanding, so a cancel during expansion discards the result, even
                // though the main thread's cancel call may arrive late.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistID);

                    return;
                }

                boolean successfullyExpanded = (expandedPlaylist != null);

                if (successfullyExpanded) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist switches
                    // to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistID);

                    return;
                }

                if (successfullyExpanded) {
                    if (expandedPlaylist != null) {
                        // Send broadcast intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set as the current playlist
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                // Saving happens after the EXPANDED broadcast, so listeners see EXPANDED and then
                // either SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, currentPlaylist is null and savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Sets the status of playlist loading.
     *
     * @param newStatus PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Every change is persisted so that the static status checks see it without access to this
        // instance.
        saveStatus(SHAREDPREFS_STATUS, status);
    }

    /**
     * Saves the specified status.
     *
     * @param preferenceName Preference name
     * @param status         Status to save
     */
    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());

                // commit writes synchronously. All setStatus calls come from onHandleIntent, which
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent, when the playlist could not be loaded (i.e., an error).
     *
     * @param filename   Filename of playlist, or null
     * @param playlistID ID of playlist, or null
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The extras carry the current status, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an intent, when the playlist has been saved.
     *
     * @param filename Filename of playlist
     */
    private void broadcastSaved(String filename) {
        // Send broadcast intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
