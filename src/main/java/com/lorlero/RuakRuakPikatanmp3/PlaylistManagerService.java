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
 * PlaylistManagerService is used to handle background tasks regarding playlists, such as loading,
 * expanding, and saving.
 */
public class PlaylistManagerService extends IntentService {
	/**
	 * Handled in onStartCommand on the calling thread, so a cancel takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	private static final String ACTION_CANCEL = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.CANCEL";

	private static final String ACTION_LOAD = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. Used as the load age limit when the intent carries no
	 * max-age extra.
	 */
	private static final long MILLIS_PER_DAY = 86400000;

	private static final String PREFS_NAME = "com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The loader, expander and cancelled fields below are written on the worker thread and read
	 * from onStartCommand and onDestroy on the main thread, so they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.
	 */
	public PlaylistManagerService() {
		super("Audio427352_PlaylistManager");
	}
	/**
	 * Creates an intent to load and return a playlist from the passed filename.
	 * 
	 * @param context the current android.content.Context
	 * @param filename the filename or file path to load
	 * @return the android.content.Intent associated with the parms
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManagerService.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Gets the status of the PlaylistManager from shared preferences. Returns
	 * PlaylistStatus.UNKNOWN if not found.
	 * 
	 * @param context the ContextWrapper
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// The stored string must match a PlaylistStatus constant name, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * Gets the "prefs prefix" to use to shared preferences entries in other parts of the app.
	 * 
	 * @return the prefix
	 */
	public static String getPrefsPrefix() {
		return PREFS_NAME + ".";
	}
	/**
	 * The playlist loaded into memory by the playlist manager
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Sets the loaded playlist
	 * 
	 * @param loadedPlaylist the playlist to use
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		PlaylistManagerService.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Saves the passed playlist to the specified name.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the filename to use
	 */
	private  void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename fails with ERROR_SAVING without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy and a cancel request can reach it. onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	/**
	 * Sets the PlaylistManager's status.
	 * 
	 * @param status the status to use
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Also persisted so the static is*() checks can read the status through any
		// ContextWrapper. commit writes synchronously.
		saveStatus(PREF_STATUS, status);
	}
	/**
	 * Creates an intent to let everyone know the playlist has been saved
	 * 
	 * @param filename the filename or file path where the playlist was saved
	 */
	private  void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Saves the status in preferences, where readStatus can find it.
	 * 
	 * @param key the preferences key to use
	 * @param status the PlaylistStatus to save
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Creates an intent to let everyone know an error has occurred.
	 */
	private  void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred. Filename and playlist id
		// are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Loads the playlist from the file located at the passed filename. The PlaylistLoader object is
	 * stored in the loader member variable so that cancellation requests, if any, can be passed to
	 * the PlaylistLoader.
	 * 
	 * @param filename the fully-qualified filename to load
	 * @param maxAgeMillis if the playlist file exceeds the max age in milliseconds, return
	 *        null and set the status to PlaylistStatus.STALE.
	 * @return the Playlist; or null if none loaded
	 */
	private  Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before the load, so a slow load does not inflate the age.
			final long nowMillis = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled load returns null without setting a status; a failed one sets
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.hasError()) {
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			final long ageMillis = nowMillis - loader.timestamp;
			// With maxAgeMillis 86,400,000 and a file loaded 25 hours ago, the age is 90,000,000,
			// so it is STALE. A negative age (timestamp in the future) also counts as stale.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Returns the loaded playlist as a Playlist object.
	 * 
	 * @return the playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * Checks to see if the PlaylistManager is expanding via an Android ContextWrapper.
	 * 
	 * @param context the ContextWrapper
	 * @return true if it is, otherwise false
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks to see if the PlaylistManager is loading or expanding via an Android ContextWrapper.
	 * 
	 * @param context the ContextWrapper
	 * @return true if it is, otherwise false
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks to see if the PlaylistManager is saving or expanding via an Android ContextWrapper.
	 * 
	 * @param context the ContextWrapper
	 * @return true if it is, otherwise false
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// A save in progress is not cancelled here, so the write can finish.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so status readers see LOADING as soon as work
				// starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLIS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked before the result, so a cancelled load is reported as an
				// error even if a playlist was read.
				if (cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before the broadcast, so receivers calling getLoadedPlaylist
						// see the new playlist.
						loadedPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static playlist so the whole expansion works on one
				// instance.
				final Playlist loadedPlaylist = PlaylistManagerService.loadedPlaylist;
				if (loadedPlaylist != null) {
					Playlist playlist = null;
					final String originalPlaylistId = loadedPlaylist.id;
					// Each resource id defaults to 0 when absent. Callers must supply all four ids
					// for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(savePlaylistFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.artwork = loadedPlaylist.artwork;
								expander.source = loadedPlaylist.source;
								expander.options = loadedPlaylist.options;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. The static is replaced with it only below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							PlaylistManagerService.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or no
				// filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is only ever set, never cleared, on this instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, which also triggers onDestroy's cancellation of the loader and
				// expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
