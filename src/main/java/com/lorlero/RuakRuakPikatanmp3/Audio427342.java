/*
 * Runs a playlist screen for audio. It builds or loads a list of tracks, shows it in a
 * RecyclerView, and controls playback through a bound AudioService: it sends the service intents
 * and mirrors the service's state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. onStart binds the audio and cache services and registers local
 * broadcast receivers, and onStop undoes all of it, so service updates reach the screen only while
 * it is started. Loading and expanding a playlist run in a separate playlist manager service,
 * whose broadcasts replace the local playlist and resync it with the audio service. Per-track
 * context menus can set a track as a ringtone (after permission checks), share it, cache it, or
 * open a track info dialog that background fetch tasks fill.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport and indicator buttons, and the
 * adapter's selection and context-menu listener. The adapter reports back only a list position,
 * which every handler here treats as a playlist index.
 */
public class Audio427342 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate and never cleared. playTrack, updateControls and the broadcast handlers call
     * getAdapter on it without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The key from AppNameResolver, used only to put the app name into share text.
     */
    int appNameKey = -1;
    /**
     * Carries a pending ringtone request across the permission dialogs and the write-settings
     * screen round trip. The code is 1 for ringtone, 2 for notification and 3 for alarm, and the
     * index is a playlist position; -1 in either means nothing is pending. Each outcome path
     * resets both together.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must load
     * or expand. It is restored from the saved state on rotation, and it decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed, and set to false, the first time refreshList or onServiceConnected sees both a
     * playlist and a service, so later reconnects do not start playback again.
     */
    private boolean autoPlayOnStart;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Tints for active controls, track title and time labels. secondaryColor tints inactive
     * shuffle and repeat indicators. applyThemeColors replaces both, first from onCreate and again
     * from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The playlist this screen shows. It can be null until the playlist manager broadcasts a load.
     * When the service already plays the same playlist, onServiceConnected swaps this reference
     * for the service's own instance, so the list and the service share one current index and
     * playback state.
     */
    private Playlist playlist;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set before
     * bindService, so onStart does not bind a second time while the connection is pending. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder's weak reference. It can be null even while serviceBound is true,
     * which is why each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * One Toast is created on first use and reused, so a new shuffle or repeat message replaces
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Gates for the ringtone, notification, alarm and share entries of the track context menu, and
     * for the share action in the options menu. They are all true here and are checked again when
     * a menu item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private PendingRequest cacheInfo;
    /**
     * The cache connection, the bound cache service and the one-shot sync task started when it
     * connects. onStop cancels the task and unbinds the service.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean retainingConfig;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blink phase. true means the next tick shows the time label, false means it hides it. Each
     * tick flips it.
     */
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the track info
     * fallbacks go through it so that the dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused. stopBlinking
     * stops it and makes the label visible again.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so a tick can come before it
            // exists; such a tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The content of the track info dialog (id 2). It is held in fields and saved in the instance
     * state so that onPrepareDialog can fill the dialog again after a rotation. showingTrackInfo
     * is true while the dialog is open, and the dialog buttons clear it.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for progress dialog 3. It is saved as
     * "GettingTrackInfo", so a rotation during a fetch brings it back in onCreate, and
     * showTrackInfo clears it when a result arrives.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml. A live stream whose uri equals this value skips the HTML fetch and
     * gets the empty result. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh action.
     * startProgressPending records a request to show refresh progress made before that item
     * existed. needRefreshAction decides whether the item is kept at all. The last two survive
     * rotation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Playlist index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayOnStart and is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // serviceRef.get() can return null, which is why every later use checks audioService
            // first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before any playlist handoff, so the controls first reflect whatever the service
            // already holds.
            updateControls();

            // Mirrors the Paused case of AudioServiceReceiver: reopening the screen on a paused
            // track starts the time label blinking at once instead of waiting for a state
            // broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Keep the service's playlist in sync with the local one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist takes ours. A matching one replaces ours. A different
                // playlist already in the service is left alone, so the service keeps playing it
                // and this screen shows the no-track state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Copy our playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopts the service's instance so that the index and playback state the
                    // service advances are the ones the adapter draws. setPlaylist on the adapter
                    // makes the list redraw from that same object.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits until the service is connected because it needs the service to
                // send to. An explicit track from the launching intent wins over plain
                // start-on-open. Both flags are consumed so that a later reconnect does not
                // restart playback. As in refreshList, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Both modes come from the stored preferences first, so the indicators stay right even
            // after the local playlist was replaced by the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared. bindRequested stays true, so onStart does not issue a
            // second bindService while this connection is still registered, and onStop still
            // unbinds it.
            serviceBound = false;
        }
    };

    // Callbacks for binding to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike audioService, this reference is used without a null check right below, so a
            // binder whose reference was already cleared would throw here.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and this screen's own cache file is then
            // merged into it. Only after that does the sync task read item states, so it sees the
            // merged records.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio427342_cache.dat");
            // The task gets the activity by field, not by constructor. onStop cancels it, and its
            // loops check isCancelled before each item.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio427342.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        // A self-rescheduling loop. Each run reads the service position into the seek bar and the
        // label, then posts itself again one second later only while the service reports playing.
        // The loop therefore ends by itself on pause or stop, and updateControls starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The label then shows 0:00, and the -1
                    // still goes to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event". The callers here evaluate it together with the analytics title and do
     * not keep the result.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" share text for one item. For example, title "Alpha", artist "ID",
     * album "Bandung" and year "2001" give "Alpha (ID, Bandung, 2001)". With only an album it
     * gives "Alpha (Bandung)". For link items the URL follows after a space. An item without a
     * title uses just its URL, and a null item an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result;

        if (item != null && item.title != null && item.title.length() > 0) {
            result = item.title;
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";
                if (hasArtist) {
                    result += item.artist;
                    if (hasAlbum) {
                        result += ", " + item.album;
                    }
                    if (hasYear) {
                        result += ", " + item.year;
                    }
                } else {
                    if (hasAlbum) {
                        result += item.album;
                        if (hasYear) {
                            result += ", " + item.year;
                        }
                    } else {
                        if (hasYear) {
                            result += item.year;
                        }
                    }
                }
                result += ")";
            }
            // For a remote item the uri follows the formatted title and details after one space,
            // for example "Alpha (ID)" becomes "Alpha (ID) " followed by the uri.
            if (item.isRemote()) {
                if (result.length() > 0) {
                    result += ' ';
                }
                result += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            result = item.uri;
        } else {
            result = "";
        }

        // Every branch, the null-item one included, goes through the listening_to format string
        // with the composed text as its only argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * Makes sure storage write access is granted, then sets the ringtone. permissionCode picks the
     * type (1 ringtone, 2 notification, 3 alarm) and also serves as the permission request code,
     * so onRequestPermissionsResult maps the same numbers. If access is already granted the action
     * runs at once and the pending values are cleared. Otherwise they stay stored until the
     * rationale dialog, its cancellation or the permission result clears them.
     */
    private void requestStoragePermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio427342.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio427342.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // the value that was stored when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio427342.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio427342.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Any code other than 1, 2 or 3 does nothing here but still clears the pending values
            // below.
            switch (permissionCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAgeMillisecs
     * as the MAX_AGE_MILLISECS extra. Callers pass 0 when onCreate restores a track info dialog
     * and 86400000 (24 hours) otherwise. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second one triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.action.LOAD", null, this, Audio427342_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427342_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives the result of a track info fetch. It first clears the task and the pending item, so
     * onSaveInstanceState stops saving a fetch that has finished and a cancel of the progress
     * dialog no longer finds a task. The dialog work itself is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and discards progress dialog 3 before info dialog 2 is shown, so
                    // the two never show at the same time.
                    removeDialog(3);

                    String title, description;
                    final String lineSeparator = System.getProperty("line.separator");

                    // The identity check against LoadResult.none() treats the empty result like a
                    // failed fetch. Only the item's own title is shown then, and the stream
                    // section stays blank.
                    if (info != null && info != LoadResult.none()) {
                        // With a stream name, the title becomes the item title, two line
                        // separators, then the name. For example "Radio" and "Live Mix" give
                        // "Radio", a blank line, and "Live Mix". With an empty name only the item
                        // title is used.
                        title = info.getStreamName().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getStreamName()
                                : item.title;
                        // A non-zero online value picks the online status line. Then come current
                        // and unique listeners, peak, max and bitrate, one per line, all taken
                        // from the result.
                        description = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    // This path always blanks artist, album and year, so onPrepareDialog hides
                    // those three rows. Only a restored state can carry values for them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens at the top. A non-zero scroll offset comes only
                    // from a state saved during a rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, and stores the mode under PLAYLIST_MODE, which getShuffleMode reads first on
     * every later call. A non-empty message is toasted. Switching to SHUFFLE reorders the list;
     * switching back to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When contentEquals reports the service list equal to the local one, the shuffle done
            // above is not repeated for it. A service with no local playlist to compare against is
            // always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.contentEquals(playlist) == false))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously on this thread, so a getShuffleMode
                // call right after already sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * An active mode is drawn in primaryColor, the primary toolbar text color. An inactive one is
     * drawn in secondaryColor, the secondary one. The SHUFFLE case keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the service gets the mode through its setter, the local
     * playlist through its field, and REPEAT_MODE stores it for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF is drawn in the secondary color. ONE_TRACK switches to the repeat-one icon. ONE_TRACK
     * and ALL_TRACKS end up in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by the button constant. Back or
     * a touch outside the dialog calls cancelHandler instead, so callers must clear their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. playing counts only when the service holds this
     * playlist, so a service busy with another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // The button references are looked up lazily and cached. They keep their values across
        // onStop, unlike titleView and seekBar.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, so such
     * a live stream goes straight to the empty result in onPrepareDialog.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on its current track.
     * Both callers have already assigned the new list to playlist, so matches(playlist) compares
     * the service list with the new one. If they don't match and aren't the same playlist, the
     * method returns early and the service keeps its own list. Otherwise the service's current
     * index is carried over, and if it no longer points at the track the service reports, the
     * track is looked up in the new list by item, then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item is not the service's current item,
                    // cannot be trusted after a reload, so the current track is searched for
                    // instead.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The play index is different, so look for the current track in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            // Item lookup failed, for example when fields other than the uri
                            // changed; the uri alone is tried next.
                            if (index == -1) {
                                // Try looking by url
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, -1 included, is not applied, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the adapter draws the right
                // play/pause marks for it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; the new list is then set
            // without any index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Asks the user to grant the write-settings permission. On OK it opens the system screen for
     * this package with request code 50; onActivityResult then checks canWriteSettings and
     * continues into requestStoragePermission with the stored values. Cancel, back or any other
     * button clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty and null messages are dropped. The first call creates the Toast; later calls only
     * replace its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means no swatch color was supplied, so primaryColor comes from the toolbar theme;
     * if that theme reference resolves to 0, primaryColor keeps its previous value. All transport
     * controls and time labels are then tinted with it. The shuffle and repeat indicators get
     * secondaryColor here, and updateShuffleIndicator and updateRepeatIndicator later repaint the
     * active one.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int resId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, resId));
            }
        }

        // secondaryColor has to be derived after primaryColor, which it falls back to. It becomes
        // the theme's secondary text color when the theme is available.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, resId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a track that is
     * not a live stream, and, for TYPE_RINGTONE only, a device with telephony. Each failed check
     * shows a long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService, which reports back by RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused there.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index first, then, if the adapter has an item at that position and a
     * service is connected, hands the whole playlist to the service and sends its play action with
     * the index. With no service nothing is sent, but the local index has already moved.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(playlistIndex) : null;

        // Send the play request to the audio service
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Dropping the cached title view makes the next updateControls look it up again and
            // take the service's title, since a null titleView forces that branch.
            titleView = null;

            // The same play intent is used to bind when no connection exists yet;
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException. The
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and the
     * no_track comparisons stay right.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a fresh base playlist (path, AUTOMATIC source, current modes, this class name) and
     * stores it as the manager's current playlist, then asks the manager to expand it from the
     * four track resource arrays and save the result to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both hide the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427342_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427342/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The base playlist is stored before startService so it is already in place when the
        // manager handles the EXPAND action.
        Audio427342_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427342_track_files);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427342_track_titles);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427342_track_descriptions);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427342_track_types);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427342_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Pending auto-play runs under the same rule as in
     * onServiceConnected: an explicit track beats start-on-open, and playback starts only if the
     * service is stopped, or paused on another playlist. Whichever of the two methods first sees
     * both a playlist and a service consumes the flags.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // A null playlist is passed to the adapter as is; the list then shows nothing until a load
        // broadcast supplies one.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427342);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

    }

    /**
     * A fixed named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns OFF when the key is absent and null only when prefs is null, so the
     * playlist, service and OFF fallbacks apply only in that last case. A stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, which defaults to SEQUENTIAL, then the
     * local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Reads the "listIndex" saved by saveScrollPosition, or 0 when none has been saved, and
     * scrolls that item into view.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int newScrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newScrollIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the playback state name and the current index. It does nothing before onCreate has
     * created the layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing. Otherwise Playlist.isSamePlaylist
     * decides, and most controls and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps get no runtime check for writing system settings, so the method reports
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE refuses.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists, the
     * request is kept in startProgressPending, and onCreateOptionsMenu replays it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears startProgressPending, so a menu created later does not show stale progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. If the service is
     * missing or playing another list, the bar is disabled, zeros and the no_track title are
     * shown, blinking stops and the list redraws. Otherwise the bar gets the track duration as its
     * max and the current position, the labels are set, the one-second progress loop starts when
     * playing, a seek listener is installed, and the buttons follow the play state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the play icons, selected track icon, etc
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not cached, nothing was ever
                    // set, or no_track is showing. A now-playing text set by a broadcast is
                    // therefore not overwritten on each refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00, as the position does just above.
                    timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Each call while playing posts another copy of the progress loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags count. The service is asked to seek only while it still
                        // holds this playlist, but the time label follows the drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file. The
     * PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.action.SAVE", null, this, Audio427342_PlaylistManager.class);

        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427342_playlist.json");

        Audio427342_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Besides stopping the blinker, this makes the label visible again, so it is not left hidden
     * mid-blink. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            boolean useDefaultHandling = false;

            switch (item.getGroupId()) {
                case 1: //Ringtone request
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: //Notification sound request
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: //Alarm sound request
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: //Share item
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                // An empty share text falls back to the app name, resolved through
                                // appNameKey.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameKey));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    break;
                case 14:
                case 15: //Start playback of selected track
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause the current track
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; a menu on any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Reset the playback position to the beginning
                    // Restart: for the service's current track it seeks to 0 and, with a bound
                    // cache service, resets the cached size to 0. For any other track only the
                    // cached size is reset, and only when the cache service is bound. The list
                    // redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean shouldUpdateList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            }
                            shouldUpdateList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            shouldUpdateList = true;
                        }

                        if (shouldUpdateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6: // Show Track Info dialog
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only records the item and shows progress dialog 3; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Play and cache the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Two separate RequestCodes values keep the play PendingIntent and the
                            // playlist-load PendingIntent apart. PendingIntents with the same
                            // request code and matching intents are reused.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // The play intent carries everything the service needs to play the
                            // track later without this activity: the track index, the player type,
                            // the playlist id when present, the manager's action prefix, a
                            // non-empty title, and a PendingIntent that loads the saved playlist
                            // file.
                            Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio427342_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio427342_PlaylistManager.newLoadIntent(this, "Audio427342_playlist.json");
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Flags 0 keep any existing PendingIntent with the same request code
                            // and a matching intent, so each request draws a fresh code from
                            // RequestCodes.next.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    // The bound cache service gets the download call directly.
                                    // Otherwise the same request goes out as a DOWNLOAD intent
                                    // with the autoplay intent attached.
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Cache the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Same split as above without autoplay: a direct downloadNow when
                            // bound, otherwise a DOWNLOAD intent with AUTOPLAY false. Live streams
                            // and non-cacheable items are skipped silently.
                            if (cacheService != null) {
                                cacheService.downloadNow(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download is possible only through a bound cache service; there
                    // is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19: // Delete the track from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Delete uses the bound service when there is one, otherwise a
                                // DELETE intent to the cache service.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    useDefaultHandling = true;
            }

            boolean retVal = false;

            if (useDefaultHandling) {
                retVal = super.onContextItemSelected(item);
            } else {
                retVal = true;
            }

            return retVal;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427342_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a full layout pass when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameKey == -1) {
            appNameKey = AppNameResolver.resolve(this);
        }

        boolean wasFetchingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A restored pending item means a track info
        // fetch was running, and that sets maxAgeMillisecs to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasFetchingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        final Intent intent = getIntent();
        final boolean fromNotification = intent != null ? intent.getBooleanExtra("fromNotification", false) : false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Start-on-open happens only on a fresh launch. A rotation or a launch from the playback
        // notification must not restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already busy, no second load is started; its broadcast will deliver
        // the playlist. Expandability is computed only on first creation, since a restore already
        // has it, and refresh progress shows if the work is an expansion.
        if (Audio427342_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio427342_track_types,
                        R.array.Audio427342_track_files);
                needRefreshAction = playlistExpandable;
            }


            if (Audio427342_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio427342_track_types,
                    R.array.Audio427342_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A load forced to a maximum age of 0 when a track info dialog is being restored;
                // otherwise the 24-hour value is used.
                long maxAgeMillisecs = showingTrackInfo || wasFetchingTrackInfo
                        ? 0
                        : 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427342/playlist_2";
                Playlist.PlaylistExpander loaded = expander.withTracks(this,
                        R.array.Audio427342_track_files,
                        R.array.Audio427342_track_titles,
                        R.array.Audio427342_track_descriptions,
                        R.array.Audio427342_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 picks the toolbar theme colors; onToolbarSwatchReady calls this again with the swatch
        // text color when it arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        switch (id) {
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshButton();
            }
        } else {
            // Remove the Refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        blinkTask.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean useDefaultHandling = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                useDefaultHandling = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                useDefaultHandling = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    useDefaultHandling = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    useDefaultHandling = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    useDefaultHandling = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String text = "";

                // Share text: the service's title when it has a track, with the uri appended for
                // remote items. Otherwise the local current item formatted by formatNowPlaying. If
                // both are empty, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = formatNowPlaying(audioItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.resolve(this, appNameKey));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            default:
                useDefaultHandling = true;
        }

        return !useDefaultHandling || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here means the position survives both leaving the screen and a rotation.
        saveScrollPosition();

        retainingConfig = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The stored values are shown only while showingTrackInfo holds and the view exists;
            // otherwise the dialog is left as it is.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog is laid out. Right after a
                        // rotation trackInfoScrollY holds the saved offset, otherwise 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams get an HTML fetch unless their uri is the one in lastBadHtml; that
                // uri goes straight to the empty result, which shows just the title.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Audio427342HtmlInfoCallback callback = new Audio427342HtmlInfoCallback(this, trackItem);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, LoadResult.none());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    Audio427342TrackInfoCallback callback = new Audio427342TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = trackItem.uri;
                            // Asset paths are joined under the playlist folder when one is set,
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                            // openFd throws IOException if the asset cannot be opened.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // A failed asset open clears the pending state and posts
                            // Audio427342AssetFallback, so the dialog is still answered.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio427342AssetFallback(this, trackItem));
                            }
                        }
                    } else {
                        // Any other non-live item is fetched as a stream from its uri.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // No pending item, for example after a restore without one: Audio427342NoTrackInfoRunnable
                    // is posted.
                    handler.post(new Audio427342NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the Shuffle menu to reflect the current shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenuItem = shuffleSubmenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Update the Repeat menu to reflect the current repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        // Use default
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                repeatMenuItem = repeatSubmenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio427342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The pending item is written only while a fetch runs, so onCreate reads null otherwise.
        // The dialog scroll offset is read from the live view only while the info dialog is open,
        // otherwise no key is written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.load(this);

        // Both flags are checked so that a bind still waiting for onServiceConnected is not
        // repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio427342_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If the cache update task is pending, stop it
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Set the controller background color to match the toolbar
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone set error
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED both replace the local playlist
         * with the manager's current one, keep the stored modes, resync the service, redraw the
         * list and indicators, and push the list to the service when pushToService holds. LOADED
         * also saves the list again, refreshes the controls and restarts blinking on a paused
         * track. EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and an ERROR
         * with status ERROR_EXPANDING hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous local list. A service with no playlist also counts, and gets the new
                // list.
                boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio427342_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Use the playlist from the PlaylistManager, keeping our modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio427342_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Use the playlist from the PlaylistManager, keeping our modes
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's local broadcasts. Nothing happens unless the
         * service holds this playlist, so broadcasts about another list never touch this screen.
         * Each state change also redraws the list so the per-row play marks follow.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and label, shows play and stops blinking. A real
                    // title is blanked, while a showing no_track is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Preparing already shows the pause button and the service's title, and zeros
                    // the position before any Playing broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                // Update the play states of the tracks in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without the position extra moves the bar and the label to 0.
                    int position = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // showing, the title is blanked instead, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title; a broadcast without one changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs once per cache service connection and brings each playlist item's cache record in
         * line with the file system and the player, returning whether any record changed.
         * doInBackground reads the activity's playlist and services through this field, and
         * onPostExecute redraws the list only when something changed and the task was not
         * cancelled.
         */
        Audio427342 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean onWifi = NetworkUtils.isWifi();
                boolean onMobileNetwork = NetworkUtils.isMobile();
                boolean isPlayingThisPlaylist = false;
                // Stays the AudioItem.empty() placeholder unless the service plays this playlist,
                // so isCurrentItem below has an argument to compare against.
                AudioItem currentItem = AudioItem.empty();

                if (activity.audioService != null) {
                    isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int len = activity.playlist.size();

                    for (int i = 0; i < len; ++i) {
                        // Checked before each item, so the cancel from onStop ends the loop
                        // between items.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.hasFile) {
                                    // Check to see if the local file still exists. If not, remove it from the cache
                                    if (!onWifi) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        refreshNeeded = true;
                                    } else {
                                        boolean fileExists = activity.cacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0 &&
                                                new File(cacheItem.filePath).exists();

                                        if (!fileExists) {
                                            activity.cacheService.setItemDownloaded(url, false);
                                            refreshNeeded = true;
                                        }
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED record without hasFile is checked on disk. The
                                    // check passes only on Wi-Fi with a non-empty path that
                                    // exists, and then the record is marked downloaded; otherwise
                                    // its status goes back to NONE. Both outcomes ask for a
                                    // redraw.
                                    boolean fileExists = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(cacheItem.filePath).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    refreshNeeded = true;
                                }

                                // On a mobile network a QUEUED cacheable, non-live item starts
                                // downloading at once. Outside that case a PLAYING or STREAMING
                                // status on an item that is not the one being played is turned
                                // into STOPPED.
                                if (onMobileNetwork && cacheItem.status == CacheItem.Status.QUEUED) {
                                    // Start queued downloads for items that can be cached
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadNow(item.uri);
                                    }
                                } else {
                                    boolean streamingOrPlaying = cacheItem.status == CacheItem.Status.PLAYING ||
                                            cacheItem.status == CacheItem.Status.STREAMING;
                                    boolean isStreamingOrPlayingThisItem = isPlayingThisPlaylist && isCurrentItem;

                                    if (streamingOrPlaying && !isStreamingOrPlayingThisItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The item the service is playing from this list gets STREAMING or
                            // PLAYING by how the service plays it, or PAUSED, so its row reflects
                            // the live player.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play statuses and queued
                    // downloads are left alone.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.hasFile) {
                                    // Check to see if the local file still exists. If not, remove it from the cache

                                    boolean fileExists = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(cacheItem.filePath).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(cacheItem.filePath).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;

            // A cancelled task never redraws, even if it changed records before stopping.
            if (!isCancelled()) {
                if (refreshNeeded) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
