/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and track downloads through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio427355_PlaylistManager service,
 * whose results come back as local broadcasts that PlaylistManagerReceiver installs as the current
 * playlist and hands to the audio service. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them, so the service fields are usable only
 * between those calls and are null-checked everywhere. The track context menu leads to a
 * track-info dialog filled by background fetch tasks, to setting a ringtone, notification or alarm
 * sound after a permission flow, to sharing, and to cache actions. Shuffle and repeat modes are
 * saved in shared preferences and applied to both the activity's and the service's playlist.
 */
package com.lorlero.RuakRuakPikatanmp3;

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
 * Listens for clicks on the control buttons and for the adapter's select and menu callbacks;
 * updatePlaylistView passes this activity to TrackListAdapter in three roles, so renaming or
 * splitting these interfaces changes the adapter wiring.
 */
public class Audio427355 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean trackInfoEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Written only by onToolbarSwatchReady when it receives a colour other than -1, then applied
     * to the controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved as "StatusText" and compared with the
     * no_track string to decide whether the service's title or an empty title may replace it.
     */
    private String statusText;
    /**
     * Taken from the service binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference, so callers test it for
     * null rather than relying on the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Lets onStart bind the cache service only once and onStop unbind it only when bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new sync task is started on every cache-service connection and cancelled in onStop, so at
     * most the latest one is tracked here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of dialog 2; fillTrackInfo or TrackMetadataCallback
     * fills them, onPrepareDialog displays them, and onSaveInstanceState stores them so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; non-null while a fetch is under way, and
     * saved as "GettingTrackInfo" so onCreate knows a request was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch task currently running for dialog 3; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackHtmlCallback.onLoadError and read by isNewHtml; volatile makes the latest
     * write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from the
     * resource arrays; it decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; the first
     * place able to start playback consumes it and resets it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item while needRefreshAction is set;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can replay showRefreshAction; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingRequest audioCacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; it is passed back to AppNameResolver.resolve to name the app
     * in share text when no track text is available.
     */
    int appNameKey = -1;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm sound, kept while a permission
     * prompt or the settings screen is open; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of the pending request; -1 when none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors sets primaryColor and accentColor in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true once the audio service connects; serviceStarting is set when
     * bindService has been called but the connection has not arrived yet. Together they keep
     * onStart and playTrackAt from binding twice and let onStop unbind whenever a bind was issued.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blink runnable on every run to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; dialog work coming
     * from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity and service settle on one playlist: if the service already holds
     * the same non-empty playlist, the activity adopts the service's instance; if the service
     * holds none or an empty one, it gets the activity's; a different non-empty service playlist
     * is left alone. Pending autoplay requests are then served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder and its serviceRef read; the result is null-checked
        // before any further use below.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio427355.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio427355.this.serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service state can be
            // read.
            Audio427355.this.updateSeekBar();
            // A paused service on this activity's playlist makes the current-time label blink, as
            // the Paused broadcast does.
            if (Audio427355.this.audioService != null && Audio427355.this.isPlayingCurrentPlaylist() && Audio427355.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio427355.this.startBlinking();
            }
            if (Audio427355.this.playlist != null && Audio427355.this.audioService != null) {
                Playlist servicePlaylist = Audio427355.this.audioService.getPlaylist();
                // Non-empty service playlist: adopt it only when it is the same playlist, so the
                // adapter and the service share one instance and its current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio427355.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio427355.this.playlist = servicePlaylist;
                        // Each handover resets the service's error count and disables auto-resume,
                        // as playTrackAt and the menu actions do.
                        Audio427355.this.audioService.errorCount = 0;
                        Audio427355.this.audioService.setAutoResume(false);
                        // The adapter is switched to the service's instance so the highlighted row
                        // follows the service's current track.
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio427355.this.playlistView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with the activity's, so
                    // play commands have something to play.
                    Audio427355.this.audioService.setPlaylist(Audio427355.this.playlist);
                    Audio427355.this.audioService.errorCount = 0;
                    Audio427355.this.audioService.setAutoResume(false);
                }
                // An explicit "AutoPlayTrack" index wins over the plain autostart at index 0. Both
                // flags are cleared, so a later reconnect does not restart playback. As in
                // updatePlaylistView, playback starts only when the service is stopped, or paused
                // on a different playlist.
                boolean canAutoPlay = Audio427355.this.audioService.isStopped() || (Audio427355.this.audioService.isPaused()
                        && !Audio427355.this.playlist.isSamePlaylist(Audio427355.this.audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts and both flags are cleared; launched with no extra on a fresh start,
                // track 0 starts instead.
                if (Audio427355.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio427355.this.playTrackAt(Audio427355.this.autoPlayTrack);
                    }
                    Audio427355.this.autoPlayTrack = -1;
                    Audio427355.this.autoPlayPending = false;
                } else if (Audio427355.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio427355.this.playTrackAt(0);
                    }
                    Audio427355.this.autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored choice rather than the service's.
            Audio427355.this.updateShuffleIndicator(Audio427355.this.getShuffleMode());
            Audio427355.this.updateRepeatIndicator(Audio427355.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio427355.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared cache file, the activity's own
     * cache file is merged into it, and a CacheSyncTask reconciles the cache records with this
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio427355.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio427355.this.cacheBound = true;
            Audio427355.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Audio427355.this.audioCacheService.mergeCacheFile("Audio427355_cache.dat");
            // The activity field must be set before execute, because doInBackground reads every
            // field through it.
            Audio427355.this.cacheSyncTask = new CacheSyncTask();
            Audio427355.this.cacheSyncTask.activity = Audio427355.this;
            Audio427355.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio427355.this.cacheBound = false;
            // The cached handle is dropped with the connection.
            Audio427355.this.audioCacheHandle = null;
        }
    };
    /**
     * Each run flips the current-time label; start and stop are called from startBlinking and
     * stopBlinking when playback pauses or resumes.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio427355.this.currentTimeText != null) {
                // INVISIBLE, not GONE, so the label keeps its space and the controls do not
                // shift while blinking.
                Audio427355.this.currentTimeText.setVisibility(Audio427355.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio427355.this.blinkVisible = !Audio427355.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time from the service and reposts itself on the seek bar
     * every 1000 ms while the service reports playing, so the loop ends by itself once playback
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio427355.this.audioService != null) {
                if (Audio427355.this.seekBar != null) {
                    int position = Audio427355.this.audioService.getPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio427355.this.seekBar.setProgress(position);
                        Audio427355.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio427355.this.seekBar.setProgress(position);
                        Audio427355.this.setCurrentTimeText("0:00");
                    }
                    if (Audio427355.this.audioService.isPlaying()) {
                        Audio427355.this.seekBar.postDelayed(Audio427355.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. Without a title
     * the uri, or an empty string, is used. The text is wrapped in the listening_to format string.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present ones are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = (title + " (");
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items carry their uri so the receiver of the share can open the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // A track with no title falls back to its uri, or to an empty string when the uri
                // is null or empty.
                text = (audioItem.uri == null || audioItem.uri.length() <= 0) ? "" : audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound. The pending
     * fields are set first, because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all read them later to finish the request.
     */
    private void saveSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When already granted, the sound is set at once and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first, and only its OK
            // button goes on to the system permission prompt with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Every way out except "ok" clears the pending state, so a later
                            // onActivityResult(50) does not replay this request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427355.this.pendingPermissionRequest = -1;
                                Audio427355.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427355.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427355.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio427355.this.pendingPermissionRequest = -1;
                                Audio427355.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427355.this.pendingPermissionRequest = -1;
                        Audio427355.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No rationale needed: the system prompt is shown directly and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        } else {
            // Permission already held: the sound is set at once; a request code other than 1, 2 or
            // 3 sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON; maxAge is in milliseconds, and
     * onCreate and onRestart pass 86400000 (24 hours) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.action.LOAD", null, this, Audio427355_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427355_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream from the status-page result; artist, album and
     * year are set empty so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        String shoutcastInfo;
        // Compared by identity with LoadResult.none(), so only that exact instance counts as "no
        // data".
        if (loadResult != null && loadResult != LoadResult.none()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" with stream name "Jazz" becomes "Radio", two line separators,
            // then "Jazz"; an empty stream name leaves the title alone.
            this.trackInfoTitle = loadResult.getStreamName().length() > 0 ? audioItem.title + separator + separator + loadResult.getStreamName() : audioItem.title;
            // online 0 is shown as offline; any other value as online.
            shoutcastInfo = new StringBuilder()
                    .append(getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called with the status-page result of a live stream; it clears the task and pending item at
     * once, then posts the dialog work to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown;
                    // the scroll position starts at the top for a new track.
                    Audio427355.this.removeDialog(3);
                    Audio427355.this.fillTrackInfo(audioItem, loadResult);
                    Audio427355.this.trackInfoScrollY = 0;
                    Audio427355.this.showingTrackInfo = true;
                    Audio427355.this.showDialog(2);
                    Audio427355.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the primary colour and keeps its current drawable; SEQUENTIAL
     * and any other mode set the plain shuffle icon tinted with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, refreshes the indicator,
     * saves the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no activity playlist or
                // contentEquals reports a difference from the one just shuffled, so a matching
                // list is not shuffled a second time.
                if (this.playlist == null ? true : !servicePlaylist.contentEquals(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under "PLAYLIST_MODE" as the enum name; getSavedShuffleMode reads it back with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted with the accent colour and the other two with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter while the activity playlist's field is set
     * directly; the mode is stored under "REPEAT_MODE" and the optional message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this activity's playlist; in every other case play is
     * shown. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // isPlayingCurrentPlaylist keeps the pause button hidden while the service plays some
        // other playlist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Buttons are looked up once and cached; onStop does not clear these two, unlike the title
        // and seek bar.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file at this path is present on storage.
    private boolean cachedFileExists(String fileName) {
        // Also false while the cache service is not bound, so CacheSyncTask treats files as
        // missing in that case.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml. lastBadHtml holds the last stream uri whose
     * status page failed to load, and survives recreation as "LastBad7Html".
     */
    private boolean isNewHtml(String uri) {
        // A null uri is never treated as new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants this
     * package permission to modify system settings. The screen is opened with request code 50, and
     * onActivityResult(50) re-enters saveSoundWithPermission when the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio427355.this.pendingPermissionRequest = -1;
                        Audio427355.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Audio427355.this.startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:com.lorlero.RuakRuakPikatanmp3")), 50);
                        return;
                    default:
                        Audio427355.this.pendingPermissionRequest = -1;
                        Audio427355.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio427355.this.pendingPermissionRequest = -1;
                Audio427355.this.pendingTrackIndex = -1;
            }
        });
    }

    // Adopts the given playlist in the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on another playlist; it is left as it is and nothing is
                        // handed over.
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Keeps the new playlist's playback state in step with the service, since
                // saveListPosition stores this state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the colour from the toolbar theme; the accent is then a blend of the
     * toolbar theme with the primary colour. With -1 and no toolbar theme, primaryColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.primaryColor);
        }
        // Controls and text take the primary colour, while the shuffle and repeat indicators take
        // the accent colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and phone service when a ringtone is asked for. Only then does SetRingtoneService
     * get the item, the playlist folder and the RingtoneManager type to do the work.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // soundType must be a RingtoneManager type, or getSoundTypeName throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached until the activity is recreated.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Marks the index as current, then, when the adapter has an item there and the service is
     * known, hands over the playlist and sends the service's play action with the index.
     * playlistView must already exist, because its adapter supplies the item.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.playlistView.getAdapter();
        AudioItem track = (trackListAdapter != null ? trackListAdapter.getItem(index) : null);
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets the next updateSeekBar reload it and replace the
            // title with the service's track title.
            this.trackTitleText = null;
            // Not yet bound: the same intent is bound so onServiceConnected refreshes the
            // controls; otherwise the controls are refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Gives the playlist manager a fresh playlist carrying the current modes and this class's
     * name, then asks it to expand the track resource arrays and save the result. The refresh
     * action shows progress until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427355_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427355/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio427355_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427355_track_files);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427355_track_titles);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427355_track_descriptions);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427355_track_types);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427355_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap in the current playlist; the saved
     * scroll position is then restored and any pending autoplay served. Playback starts only when
     * the service is stopped, or paused on a different playlist.
     */
    private void updatePlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio427355));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) this.playlistView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here; once served, the flag is
                // cleared.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preference file, whereas the list position
     * uses getPreferences, which is keyed by the activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode defaults to OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar when it has not been looked up yet, then zeroes the bar and the time
     * label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the check is skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks a device without telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item the request is
     * kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service is absent or holds another
     * playlist, every control is reset and the title shows no_track; otherwise the bar, times,
     * title and buttons follow the service, and the progress loop starts while it plays.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // playlistView must exist here; the list is redrawn so no row stays marked as
                // playing.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no title view is cached, nothing
                // was set yet, or it still shows no_track, so now-playing and error text set by
                // broadcasts is kept.
                if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is reinstalled on every call. A user drag seeks the service only while
            // it is on this playlist; the time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio427355.this.audioService != null) {
                        if (Audio427355.this.isPlayingCurrentPlaylist()) {
                            Audio427355.this.audioService.seekTo(progress);
                        }
                        Audio427355.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot must be
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.action.SAVE", null, this, Audio427355_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427355_playlist.json");
        Audio427355_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The label is made visible again so a stop never leaves it hidden mid-blink; nothing happens
     * when the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track index, which onContextItemSelected decodes. The ringtone
     * entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427355_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activities are listed in the activity_000_classes string array.
     */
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

    /**
     * Request 50 returns from the system write-settings screen; once permission is granted, the
     * stored request continues on to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    saveSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service's play action for the playlist's current index, or 0 without a
     * playlist; pause and stop send their actions. Prev and next go through the service while it
     * is on this playlist, otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast
                    // for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                    // a toast for each.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track index, as set up in
     * onCreateTrackMenu. Item id -1 is not a track and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index from onCreateTrackMenu arrives as the item id.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Setting the pending item and then showing dialog 3 makes onPrepareDialog start the
        // matching info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 first need permission to write system settings and then storage
                // permission; each step carries the request code and track index along.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String description = getTrackDescription(track);
                            // An empty description falls back to naming the app, so the share
                            // always carries some text.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppNameResolver.resolve(this, this.appNameKey)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it afterwards. A
            // PendingIntent for the service's PLAY action carries the index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist file. Each PendingIntent
            // gets its own RequestCodes.next() code so one does not replace another.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio427355_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio427355_PlaylistManager.createLoadIntent(this, "Audio427355_playlist.json");
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same autoplay PendingIntent to the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a cacheable, non-live track without playing it.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadNow(track.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, but only through a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the item id.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the chosen track is the service's current
            // track on this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 seeks the current service track to 0 and resets its cached size; for any
            // other track only the cached size is reset, and only when the cache service is bound.
            // The list is redrawn when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or, when unbound, a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls and list, restores saved state, reads the launch extras, then either
     * builds the playlist at once or asks the playlist manager for it, and finally applies theme
     * colours. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427355_activity_title);
        // The controls are inflated from a ViewStub. With View.NO_ID the inflated root keeps
        // its own id; onToolbarSwatchReady looks it up by that id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is found and given this activity as its click listener; a missing
        // button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must be present in the layout, since later code uses playlistView
        // without null checks.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.appNameKey == -1) {
            this.appNameKey = AppNameResolver.resolve(this);
        }
        boolean trackInfoPending;
        // A saved pending track-info item means a fetch was interrupted, so onPrepareDialog
        // restarts it when the dialog is restored.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch outside a notification autoplays track 0; a recreated activity or a
        // notification launch does not.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio427355_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427355_track_types, R.array.Audio427355_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a saved playlist up to one day old is loaded; while track info is shown
                // or pending, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the four track resource
                // arrays with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427355/playlist_8";
                Playlist.PlaylistExpander builder = expander.withTracks(this, R.array.Audio427355_track_files, R.array.Audio427355_track_titles, R.array.Audio427355_track_descriptions, R.array.Audio427355_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start, the refresh flags are set from the resource arrays even though the
            // manager is busy, since no saved state supplied them.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427355_track_types, R.array.Audio427355_track_files);
            }
            if (Audio427355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name, used to read the display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
     * is fetched. removeDialog discards a cached instance so this method runs again for the next
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio427355.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427355.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears the pending item, so
                // no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio427355.this.trackInfoTask != null) {
                            Audio427355.this.trackInfoTask.cancel(true);
                            Audio427355.this.trackInfoTask = null;
                            Audio427355.this.pendingTrackInfoItem = null;
                            Audio427355.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only while
     * needRefreshAction is set; a deferred progress request is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and stops the blinker; the service reference is dropped here,
     * not on disconnect.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Repeat items are handled only when a playlist exists; unhandled items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Without a service track the share text describes the playlist's current item;
                // otherwise it uses the service's title, unless that is empty or no_track, plus
                // the uri of a remote item. An empty result falls back to naming the app.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = getTrackDescription(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppNameResolver.resolve(this, this.appNameKey)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Case 2 fills the track-info view from the stored fields, hiding each section's heading, line
     * and text when its value is empty. Case 3 starts the fetch matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows track_has_no_title.
                        titleView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog content has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427355.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    // For live streams the station's HTML status page is fetched. A uri whose
                    // fetch failed before is in lastBadHtml and is not retried; the dialog then
                    // shows empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;
                            TrackHtmlCallback htmlCallback = new TrackHtmlCallback(audioItem);
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
                            this.trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, LoadResult.none());
                        return;
                    }
                    // Non-stream items share one callback; assets are read through an asset file
                    // descriptor and anything else by uri.
                    this.pendingTrackInfoItem = audioItem;
                    TrackMetadataCallback metadataCallback = new TrackMetadataCallback(audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                            // or missing folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AssetErrorRunnable(audioItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // Without a pending item there is nothing to fetch, so only the progress dialog is
                // removed.
                if (this.handler != null) {
                    this.handler.post(new NoTrackInfoRunnable());
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for the stored track index when the first result is
     * granted; the pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For a manager-backed playlist: a finished expansion is redone, and a saved playlist is
     * reloaded if younger than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio427355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog view only while track info is shown;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, and registers three
     * local receivers. Each receiver field is nulled in onStop, so registration happens once per
     * start. updateSeekBar shows the state known so far, and the service connection refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.load(this);
        // serviceStarting blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views so
     * they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio427355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * The swatch background colours the controls layout; the foreground colour goes through
     * applyThemeColors, where -1 again means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Result of the status-page fetch for a live stream. A page that gives no result shows empty
     * stream info.
     */
    final class TrackHtmlCallback implements HtmlFetchTask.Listener {
        final AudioItem track;

        TrackHtmlCallback(AudioItem track) {
            this.track = track;
        }

        /**
         * The result may be LoadResult.none(), which fillTrackInfo treats as no stream data.
         */
        @Override
        public final void onLoaded(LoadResult result) {
            Audio427355.this.showTrackInfo(this.track, result);
        }

        @Override
        public final void onLoadError(String uri, int code) {
            // Remembering the failed uri makes later requests for the same stream skip the fetch;
            // see isNewHtml. onLoaded(LoadResult.none()) follows and shows the empty stream info.
            Audio427355.this.lastBadHtml = this.track.uri;
        }
    }

    /**
     * Receives asset or stream metadata and posts the dialog update through the handler, so the
     * dialogs and fields change on the main thread.
     */
    final class TrackMetadataCallback implements InfoCallback {
        final AudioItem track;

        TrackMetadataCallback(AudioItem track) {
            this.track = track;
        }

        @Override
        public final void onTrackInfo(final TrackInfo result) {
            if (Audio427355.this.handler != null) {
                Audio427355.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The progress dialog and fetch state are cleared before the fields are
                        // filled and dialog 2 is shown from the top.
                        Audio427355.this.removeDialog(3);
                        Audio427355.this.trackInfoTask = null;
                        Audio427355.this.pendingTrackInfoItem = null;
                        if (result != null) {
                            // A missing title falls back to the playlist item, and the description
                            // is the item's. Missing artist, album and year become empty so their
                            // sections are hidden.
                            Audio427355.this.trackInfoTitle = result.title != null ? result.title : TrackMetadataCallback.this.track.title;
                            Audio427355.this.trackInfoArtist = result.artist != null ? result.artist : "";
                            Audio427355.this.trackInfoAlbum = result.album != null ? result.album : "";
                            Audio427355.this.trackInfoYear = result.year != null ? result.year : "";
                            Audio427355.this.trackInfoDescription = TrackMetadataCallback.this.track.description;
                        } else {
                            Audio427355.this.trackInfoTitle = TrackMetadataCallback.this.track.title;
                            Audio427355.this.trackInfoArtist = "";
                            Audio427355.this.trackInfoAlbum = "";
                            Audio427355.this.trackInfoYear = "";
                            Audio427355.this.trackInfoDescription = TrackMetadataCallback.this.track.description;
                        }
                        Audio427355.this.trackInfoShoutcast = "";
                        Audio427355.this.trackInfoScrollY = 0;
                        Audio427355.this.showingTrackInfo = true;
                        Audio427355.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset cannot be opened: removes the progress dialog and shows an error toast.
     */
    final class AssetErrorRunnable implements Runnable {
        final AudioItem track;

        AssetErrorRunnable(AudioItem track) {
            this.track = track;
        }

        @Override
        public final void run() {
            Audio427355.this.removeDialog(3);
            Toast.makeText(Audio427355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the progress dialog when there was no item to fetch.
     */
    final class NoTrackInfoRunnable implements Runnable {
        NoTrackInfoRunnable() {
        }

        @Override
        public final void run() {
            Audio427355.this.removeDialog(3);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes and hand it to the service; NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist when
                // it has none or is on the activity's old one, and never when it plays something
                // else. A true value also means audioService is non-null below.
                if (Audio427355.this.audioService == null
                        || Audio427355.this.audioService.getPlaylist() != null && !Audio427355.this.audioService.getPlaylist().isSamePlaylist(Audio427355.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio427355.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427355.this.getShuffleMode();
                Playlist currentPlaylist = Audio427355_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio427355.this.playlist = currentPlaylist;
                    Audio427355.this.playlist.repeatMode = repeatMode;
                    Audio427355.this.playlist.shuffleMode = shuffleMode;
                    Audio427355.this.syncServicePlaylist(Audio427355.this.playlist);
                    Audio427355.this.updatePlaylistView();
                    Audio427355.this.updateShuffleIndicator(Audio427355.this.getShuffleMode());
                    Audio427355.this.updateRepeatIndicator(Audio427355.this.getRepeatMode());
                    // The loaded playlist is saved back through the manager; the EXPANDED branch
                    // skips this step, because the expand request already asked the manager to
                    // save.
                    Audio427355.this.savePlaylist();
                    if (attachToService) {
                        Audio427355.this.audioService.setPlaylist(Audio427355.this.playlist);
                        Audio427355.this.audioService.errorCount = 0;
                    }
                    Audio427355.this.updateSeekBar();
                    if (Audio427355.this.audioService != null && Audio427355.this.isPlayingCurrentPlaylist()
                            && Audio427355.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio427355.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio427355.this.expandPlaylist();
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio427355.this.audioService == null
                        || Audio427355.this.audioService.getPlaylist() != null && !Audio427355.this.audioService.getPlaylist().isSamePlaylist(Audio427355.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio427355.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio427355.this.getShuffleMode();
                Playlist currentPlaylist = Audio427355_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio427355.this.playlist = currentPlaylist;
                    Audio427355.this.playlist.repeatMode = repeatMode;
                    Audio427355.this.playlist.shuffleMode = shuffleMode;
                    Audio427355.this.syncServicePlaylist(Audio427355.this.playlist);
                    Audio427355.this.updatePlaylistView();
                    Audio427355.this.updateShuffleIndicator(Audio427355.this.getShuffleMode());
                    Audio427355.this.updateRepeatIndicator(Audio427355.this.getRepeatMode());
                    if (attachToService) {
                        Audio427355.this.audioService.setPlaylist(Audio427355.this.playlist);
                        Audio427355.this.audioService.errorCount = 0;
                    }
                }
                // Expansion ended, so the refresh progress is hidden even when no playlist came
                // back.
                Audio427355.this.hideRefreshAction();
                return;
            }
            if (!"com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorlero.RuakRuakPikatanmp3.Audio427355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio427355.this.hideRefreshAction();
                            break;
                        default:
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

    /**
     * Follows the service's broadcasts, but only while the service is on this activity's playlist;
     * broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio427355.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blinking; Stopped
                // resets the bar and clears a real title; Paused shows play and starts the
                // blinking. The list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio427355.this.audioService != null) {
                            Audio427355.this.setTrackTitle(Audio427355.this.audioService.getTrackTitle());
                        }
                        Audio427355.this.updatePlayPauseButtons(true);
                        Audio427355.this.stopBlinking();
                        if (Audio427355.this.seekBar != null) {
                            Audio427355.this.seekBar.setProgress(0);
                        }
                        Audio427355.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio427355.this.resetSeekBar();
                        Audio427355.this.updatePlayPauseButtons(false);
                        Audio427355.this.stopBlinking();
                        if (Audio427355.this.statusText != null && !Audio427355.this.statusText.equals(Audio427355.this.getString(R.string.no_track))) {
                            Audio427355.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio427355.this.updateSeekBar();
                        Audio427355.this.updatePlayPauseButtons(true);
                        Audio427355.this.stopBlinking();
                        break;
                    case Paused:
                        Audio427355.this.updatePlayPauseButtons(false);
                        Audio427355.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio427355.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The bar and time label jump to the broadcast position, 0 when the extra is missing.
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio427355.this.seekBar != null) {
                    int position = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    Audio427355.this.seekBar.setProgress(position);
                    Audio427355.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows no_track; any text arriving while the service is stopped clears
            // a real title to "".
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio427355.this.getString(R.string.no_track);
                } else if (Audio427355.this.audioService != null && Audio427355.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio427355.this.statusText != null && !Audio427355.this.statusText.equals(Audio427355.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio427355.this.setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast puts its message in the title; TRACK_CHANGED changes nothing
            // here.
            if (!"com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio427355.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with current playback,
     * off the main thread, reading state through the activity field. It returns whether any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427355 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // A record's file counts as present only when on Wi-Fi and the file exists;
                // otherwise a downloaded record is marked not downloaded or reset to NONE.
                boolean onWifi = NetworkUtils.isWifi();
                boolean connected = NetworkUtils.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem playingItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.hasFile) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued tracks are downloaded at once when connected, if
                                // cacheable and not live.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadNow(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrent || !isPlayingTrack)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on becomes STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; in any other state its record is left
                            // alone.
                            if (isCurrent && isPlayingTrack) {
                                AudioCacheService service;
                                CacheItem.Status playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        playbackStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        playbackStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    playbackStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.hasFile) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The loop checks isCancelled between tracks, and a cancelled task never redraws the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
