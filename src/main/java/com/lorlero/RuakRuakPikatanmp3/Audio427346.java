/*
 * Runs an audio-player screen: it shows a playlist in a RecyclerView and turns button taps, row
 * taps and long-press menu choices into intents for a bound AudioService, whose local broadcasts
 * then drive the seek bar, time texts, title and play/pause buttons. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Audio427346_PlaylistManager, whose
 * broadcasts arrive in PlaylistManagerReceiver; each new playlist is reconciled with what the
 * service is already playing before the list is refreshed. A bound AudioCacheService keeps
 * per-track download records, which CacheSyncTask brings in line with files, network and player
 * state in the background. Shuffle and repeat modes are stored in shared preferences and mirrored
 * into the playlists, and track details for the info dialog come from background tasks and survive
 * recreation through the saved state. onStart binds both services and registers the receivers, and
 * onStop reverses that.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio427346 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady, applied to the music_controls layout; it keeps
     * its default of 0 until a swatch arrives with a title colour other than -1.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title, recorded even when the view is missing. Several checks
     * compare it with R.string.no_track so a real title is not overwritten, and it survives
     * recreation under "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it is not
     * cleared when onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connection and cleared on disconnection or in onStop; onStart binds AudioCacheService
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records, started anew on each cache-service connection;
     * onStop cancels whichever task is current.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live ScrollView,
     * onCreate restores it, and each newly loaded info resets it to 0 so a new track opens at the
     * top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows. Fetch callbacks write them,
     * onPrepareDialog reads them, and all are saved and restored with the instance state, so an
     * open dialog survives rotation without a second fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo", and its presence after recreation makes onCreate pass a playlist max age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch, whichever task class started it; cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose statistics fetch returned null. hasChanged compares
     * against it so that stream is not fetched again; volatile so a write made on any thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Audio427346_PlaylistManager loads,
     * expands and saves as JSON; false means onCreate builds the playlist directly from the
     * resource arrays. onStop saves and onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
     * it, so track 0 is started at most once.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry whose action view shows progress; null before the menu is built or when
     * refresh is removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it and the flag is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the view only then,
     * and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist behind the list adapter. It may be replaced by the service's instance on
     * connect, or by the manager's result after a load or expand.
     */
    private Playlist playlist;
    private PendingRequest pendingDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppNameResolver.resolve(this); the value is later passed to
     * AppNameResolver.resolve(this, themeColor) to build the share text used when no description
     * is available.
     */
    int themeColor;
    /**
     * Permission flow state: a code of 1, 2 or 3 and the row position it applies to, with -1 for
     * none. It must outlive the trip to the system dialog or the settings screen, and each path
     * that ends the flow resets both to -1.
     */
    private int permissionRequestCode;
    private int permissionItemIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast;
    /**
     * Colour for the playback controls and time texts; applyThemeColors overwrites this starting
     * value from the theme or the toolbar swatch.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * by blending the toolbar theme with accentColor.
     */
    private int iconTint;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not issue a
     * second bind and onStop still unbinds a bind whose callback never came.
     */
    private boolean serviceStarted;
    /**
     * These switches gate the matching context-menu and share entries and their handlers; in this
     * class they are only ever set to true here.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Next visibility the blink runnable applies: true means VISIBLE.
     */
    private boolean textBlinkState;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread; fetch
     * callbacks post their dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it wins over
     * autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrackIndex;
    /**
     * Links this screen to AudioService and reconciles the two playlists when the bind completes.
     */
    private ServiceConnection serviceConnection;
    /**
     * Links to AudioCacheService, prepares its cache files and starts the cache reconciliation
     * pass.
     */
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the blinking of the current-time text while playback of this playlist is paused;
     * startBlinking and stopBlinking control it.
     */
    private Blinker blinkTimer;
    /**
     * Refreshes the seek bar and time text once a second while the service reports playing.
     */
    private Runnable progressRunnable;

    /**
     * Callbacks that capture this activity are built here, and the numeric fields start at -1 to
     * mean unset or none.
     */
    public Audio427346() {
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconTint = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.textBlinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder; its serviceRef may yield null, which the
                // null checks that follow allow for.
                Audio427346.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio427346.this.serviceBound = true;
                // The player UI is refreshed before playlist reconciliation, so it first reflects
                // whatever the service was already doing.
                Audio427346.this.updatePlayerUi();
                // Paused playback on this playlist is shown by blinking the time text, as the
                // Paused broadcast does.
                if (Audio427346.this.audioService != null && Audio427346.this.isPlayingCurrentPlaylist() && Audio427346.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio427346.this.startBlinking();
                }
                // The service may already hold a playlist from an earlier visit or another screen.
                // If it holds a non-empty one that is the same as ours, we adopt the service's
                // instance so its current index and player state win over the freshly built copy.
                // A different non-empty playlist is left alone and keeps playing. Only when the
                // service has none, or an empty one, do we hand it ours. In both hand-over cases
                // errorCount is reset and autoResume is cleared, so binding by itself never
                // starts playback.
                if (Audio427346.this.playlist != null && Audio427346.this.audioService != null) {
                    final Playlist servicePlaylist = Audio427346.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio427346.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio427346.this.playlist = servicePlaylist;
                            Audio427346.this.audioService.errorCount = 0;
                            Audio427346.this.audioService.setAutoResume(false);
                            final TrackListAdapter trackListAdapter = (TrackListAdapter) Audio427346.this.recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio427346.this.audioService.setPlaylist(Audio427346.this.playlist);
                        Audio427346.this.audioService.errorCount = 0;
                        Audio427346.this.audioService.setAutoResume(false);
                    }
                    // Auto-play happens once, on the first connection that has a playlist. An
                    // explicit track index from the launching intent takes precedence over
                    // autoPlayOnStart. Both flags are cleared so that refreshPlaylistView does not
                    // start playback a second time. As there, playback starts only when the service
                    // is stopped, or paused on a different playlist.
                    final boolean canAutoPlay = Audio427346.this.audioService.isStopped() || Audio427346.this.audioService.isPaused()
                            && !Audio427346.this.playlist.isSamePlaylist(Audio427346.this.audioService.getPlaylist());
                    // canAutoPlay reads as stopped || (paused && other playlist), because && binds
                    // tighter than ||. Example: if the service was empty and was just handed our
                    // playlist, a paused state compares as the same playlist and nothing is
                    // started; a stopped service qualifies in every case.
                    if (Audio427346.this.autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            Audio427346.this.playTrack(Audio427346.this.autoPlayTrackIndex);
                        }
                        // Both flags are cleared even when canAutoPlay was false, so a launch that
                        // finds music already playing does not start a track later from
                        // refreshPlaylistView.
                        Audio427346.this.autoPlayTrackIndex = -1;
                        Audio427346.this.autoPlayOnStart = false;
                    } else if (Audio427346.this.autoPlayOnStart) {
                        if (canAutoPlay) {
                            Audio427346.this.playTrack(0);
                        }
                        Audio427346.this.autoPlayOnStart = false;
                    }
                }
                // The indicators are refreshed from the saved shuffle and repeat modes, falling
                // back to the playlist or the service.
                Audio427346.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio427346.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same ServiceBinder contract as the audio connection. The cache files are set up
                // before CacheSyncTask starts, so the task reads the records after the merge.
                Audio427346.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio427346.this.cacheServiceBound = true;
                Audio427346.this.audioCacheService.setCurrentCache("audio_cache.dat");
                Audio427346.this.audioCacheService.mergeCacheFile("Audio427346_cache.dat");
                Audio427346.this.cacheTask = new CacheSyncTask();
                // activity must be set before execute, because doInBackground reads the playlist
                // and both services through it.
                Audio427346.this.cacheTask.activity = Audio427346.this;
                Audio427346.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio427346.this.cacheServiceBound = false;
                Audio427346.this.pendingDialog = null;
            }
        };
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // The time text alternates between VISIBLE and INVISIBLE. INVISIBLE keeps
                // its layout space, so the controls do not shift while blinking.
                if (Audio427346.this.currentTimeView != null) {
                    int visibility;
                    // Example: the first run after textBlinkState was false hides the text and
                    // sets the flag; the next run shows it again.
                    if (Audio427346.this.textBlinkState) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    Audio427346.this.currentTimeView.setVisibility(visibility);
                    Audio427346.this.textBlinkState = !Audio427346.this.textBlinkState;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio427346.this.audioService != null && Audio427346.this.seekBar != null) {
                    final int position = Audio427346.this.audioService.getPosition();
                    // A position of -1 means the service has none; setProgress clamps it to the
                    // bar's minimum and the time shows 0:00.
                    if (position != -1) {
                        Audio427346.this.seekBar.setProgress(position);
                        Audio427346.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio427346.this.seekBar.setProgress(position);
                        Audio427346.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the first tick after
                    // playback stops updates the bar once more and does not repost.
                    if (Audio427346.this.audioService.isPlaying()) {
                        Audio427346.this.seekBar.postDelayed(Audio427346.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share line for one track. Example: title "Song", no artist, album "Live", year
     * "1999" gives "Song (Live, 1999)"; with artist "A" as well it gives "Song (A, Live, 1999)". A
     * remote item gets a space and its URI appended, and an item with no title falls back to its
     * URI alone. The text is then wrapped in R.string.listening_to, also when it is empty.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three details is present; a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The request is remembered so the permission callbacks can find the track again. Codes 1, 2
     * and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. When the
     * permission is already granted, the sound is set at once and the pending state is
     * cleared.
     */
    private void handleStoragePermission(final int requestCode, final int itemIndex) {
        // Stored before anything else, because the rationale dialog and onRequestPermissionsResult
        // both read it back later.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale returns true after an earlier denial that did
            // not block further requests, so the explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any other button, or cancelling,
                        // drops the pending request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The stored code travels as the request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and maps it to a sound
                            // type.
                            ActivityCompat.requestPermissions(Audio427346.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427346.this.permissionRequestCode);
                        } else {
                            Audio427346.this.permissionRequestCode = -1;
                            Audio427346.this.permissionItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio427346.this.permissionRequestCode = -1;
                        Audio427346.this.permissionItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: the request goes out at once and the pending state stays set
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the chosen sound type is applied now.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Asks Audio427346_PlaylistManager to load the saved JSON playlist in the background.
     * maxAgeMillis is passed through unchanged; callers use 86400000 (one day) or 0. The answer
     * comes back as a broadcast to PlaylistManagerReceiver, which expands the resource playlist
     * when PLAYLIST_NOT_LOADED arrives.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.action.LOAD", null, this, Audio427346_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427346_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream. A null result, or the LoadResult.none() instance
     * (compared by identity), shows the title only. Artist, album and year are always cleared, so
     * values from a previously viewed track never remain.
     */
    private void fillStreamTrackInfo(final AudioItem item, final LoadResult result) {
        String info;
        if (result != null && result != LoadResult.none()) {
            final String lineSeparator = System.getProperty("line.separator");
            // The stream name, when present, goes under the item title after a blank line: two
            // separators, so "Radio" and "Name" become "Radio", an empty line, then "Name".
            this.trackInfoTitle = result.getStreamName().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamName() : item.title;
            // Five lines built from the result's counters: status, current and unique listeners,
            // peak, maximum and bitrate, with no separator after the last.
            info = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the stream-statistics listener. Pending state is cleared right away, and the
     * dialog changes are posted to the handler so they run on its thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops it, so onCreateDialog
                    // builds a fresh one the next time it is shown.
                    Audio427346.this.removeDialog(3);
                    Audio427346.this.fillStreamTrackInfo(item, result);
                    // A new info always opens scrolled to the top.
                    Audio427346.this.trackInfoScrollY = 0;
                    Audio427346.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields set just
                    // above into the dialog view.
                    Audio427346.this.showDialog(2);
                    Audio427346.this.hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle button by mode: SEQUENTIAL restores the plain icon in iconTint, SHUFFLE
     * keeps the icon and uses accentColor. The default branch sets icon and tint itself and
     * returns, so the shared setColorFilter below runs only for the two named modes.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTint;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * button, stores the choice and optionally toasts. The stored value is what getShuffleMode
     * returns from then on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL changes only the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or its
            // content differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.contentEquals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The key is read back by getSavedShuffleMode; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast; the toolbar buttons pass a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Colours the repeat button: OFF uses the plain icon in iconTint, ONE_TRACK the repeat-one
     * icon and ALL_TRACKS the plain icon, both ending in accentColor. As with shuffle, the default
     * branch returns before the shared filter.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the local playlist, the button and the stored preference;
     * the stored value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Read back by getSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must test which was pressed; the cancel listener
     * covers Back and other cancels, which press neither button.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when audio is playing and the service is on this playlist, otherwise
     * Play is shown. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        // Looked up once and cached in the field, so later calls skip findViewById.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A cache path counts only when the cache service is bound and the path is non-empty; then the
     * file system decides. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * True for a non-null URL other than the last failed one. Example: with lastBadHtml null every
     * non-null URL passes; after a fetch for U returns null, U fails until a different stream
     * fails.
     */
    private boolean hasChanged(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On Android 6.0 and later, changing system sounds needs the write-settings grant, which only
     * the Settings screen can give. The code and position are stored first, as for the storage
     * permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the settings page for this app directly.
                    intent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                    // Request code 50 routes the return to onActivityResult, which checks
                    // canWriteSettings again and continues with the storage step.
                    Audio427346.this.startActivityForResult(intent, 50);
                } else {
                    Audio427346.this.permissionRequestCode = -1;
                    Audio427346.this.permissionItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio427346.this.permissionRequestCode = -1;
                Audio427346.this.permissionItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and player state.
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Nothing happens without a service reference or a loaded playlist.
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The caller has already stored the loaded playlist in this.playlist, so this
                // tests the service's playlist against the loaded one. On a match no index work is
                // needed; otherwise a service playlist that is not the same playlist at all is
                // left playing and nothing is handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in the loaded playlist, first by
                    // item and then by URI, so a track that moved keeps its current mark. No
                    // current item gives -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the loaded playlist does not contain leaves its current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes over the service's playback state so the list shows
                // playing or paused correctly.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist, a matching one, or the same playlist in
            // another instance; errorCount starts again at 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change its text.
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
     * Sets accentColor and iconTint, then colours the controls. A color of -1 takes the accent
     * from the toolbar theme, and if no theme resolves accentColor keeps its previous value. Any
     * other color is used as the accent directly.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // iconTint starts as the accent and becomes a blend of the toolbar theme and the accent
        // when a theme resolves.
        this.iconTint = this.accentColor;
        final int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconTint = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeRes), this.accentColor);
        }
        // Play, pause, previous, next, the track title and both time texts take the accent; the
        // two mode icons take iconTint, and their indicators apply the accent when a mode is on.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid position, not a live stream, and
     * telephony for TYPE_RINGTONE. Each failure shows its own long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio may still take notification and alarm sounds;
                    // only the ringtone is refused.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts a track. The local index is set even when the row cannot be found, and
     * without a service reference nothing is started.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // A position the adapter has no item for starts nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            // The whole local playlist goes to the service with the track index in the play
            // intent, so the service plays from this list even if it held another.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi look it up again and take the
            // title from the service.
            this.titleView = null;
            // When the service is not bound yet, it is bound with BIND_AUTO_CREATE. The player
            // UI is then refreshed from onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and later no_track
     * checks see the intended text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * The skeleton playlist, with the current modes and owner, is handed over through the static
     * setter before the service starts. The intent carries the four track arrays in the same order
     * that withTracks uses in onCreate, and the expanded list is saved to the same JSON file.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio427346_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio427346/playlist_4";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio427346_PlaylistManager.setLastLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427346_track_files);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427346_track_titles);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427346_track_descriptions);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427346_track_types);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427346_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        this.showRefreshMenu();
    }

    /**
     * Binds the current playlist to the list and performs any pending auto-play. Without a
     * RecyclerView nothing happens.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, selection listener and menu
        // listener; later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio427346));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition.
        this.restoreListPosition();
        // Without a service reference the auto-play flags are left for onServiceConnected to use.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Nothing pending: return without touching the flags.
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Also reached after the index path, so an explicit index clears autoPlayOnStart too.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named file for the shuffle and repeat modes, separate from the per-activity getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the local playlist, the service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        // getSavedRepeatMode returns OFF when the key is absent, so these fallbacks are reached
        // only when no preferences object is returned.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant; getSavedShuffleMode behaves the same way.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences is private to this activity class; a missing listIndex scrolls to 0.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state and current
     * index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; 0 is stored
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also caches the seek bar it finds, since onStop clears that field.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Decides whether service state belongs on this screen: a service whose playlist
     * isSamePlaylist as the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no separate grant, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // The service name "phone" is Context.TELEPHONY_SERVICE.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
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
     * Expands the refresh item's action view when it exists; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshMenu() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Syncs the whole player strip with the service. The seek bar is looked up again on each call,
     * since onStop clears it. When the service plays this playlist, the bar gets duration and
     * position, the progress loop starts if playing and a seek listener is attached; otherwise
     * everything resets to the no_track state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track only the bar is reset; title and times stay as they were.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view is not cached, there
                    // is no text yet, or it shows no_track, so a title set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second refresh; progressRunnable keeps itself going while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every call. A user drag always updates the time text, but seeks only
                // while the service plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio427346.this.audioService != null) {
                            if (Audio427346.this.isPlayingCurrentPlaylist()) {
                                Audio427346.this.audioService.seekTo(progress);
                            }
                            Audio427346.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // No service, or it plays another playlist: the bar is disabled, controls and texts
            // reset, blinking stops and the list is redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE request
     * starts, as the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.action.SAVE", null, this, Audio427346_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427346_playlist.json");
        Audio427346_PlaylistManager.setLastLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Needs the time view; afterwards the text is left visible whatever the blink state was.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps arrive here; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected decodes. No entries are added for a position
     * outside the playlist.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Info is offered only for a row with an item; without one the menu gets a generic
                // title.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio427346_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen, request code 50.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                // With the grant now present and a request pending, the flow continues to the
                // storage permission step; without the grant the request is dropped.
                if (this.canWriteSettings()) {
                    if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                        this.handleStoragePermission(this.permissionRequestCode, this.permissionItemIndex);
                        break;
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionItemIndex = -1;
                    break;
                }
                break;
            }
        }
        // super runs for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop do nothing without a service reference.
     * Next and previous control the service when it plays this playlist, and otherwise only move
     * the local current index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play hands the local playlist over again, so pressing it while another
                        // playlist runs switches to this one from its current index, or 0 without
                        // a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between the two modes based on the saved value, with a
                    // toast.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the long-press menu: the group id picks the action and the item id is the row
     * position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 carries no position and is left to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info: the item is remembered and the progress dialog shown; onPrepareDialog for id 3
        // starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Groups 1 to 3 need the write-settings grant first, then storage permission;
                    // the group id is passed on as the request code.
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                // Shares one row's description as plain text through ACTION_SEND; a missing
                // playlist or item shows an error toast and nothing is sent.
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            final String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppNameResolver.resolve(this, this.themeColor)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: only cacheable, non-live items qualify. The play intent, wrapped
            // in a PendingIntent, goes to the cache service with the download request as its
            // autoplay intent.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from RequestCodes.next(). Two
                // PendingIntents with the same code and an equal intent would resolve to one
                // shared PendingIntent, and its extras would clash.
                final int requestCode = RequestCodes.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio427346_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                }
                final Intent loadIntent = Audio427346_PlaylistManager.createLoadIntent(this, "Audio427346_playlist.json");
                // The load request rides inside the play intent as its own PendingIntent, with a
                // request code separate from the play one.
                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With the cache service bound the call is direct; otherwise the service is
                // started with a DOWNLOAD intent that carries the same URI and autoplay intent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(item.uri, false, true, service);
                } else {
                    final Intent downloadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download without autoplay, for cacheable non-live items only.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.downloadNow(item.uri);
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause here, and stop in group 17, act only when the row is the current track of the
            // playlist the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart: a row that is current on the service seeks to 0; in both branches the cache
            // record's size is set to 0 when the cache service is bound, and the list is redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean notifyDataSetChanged = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        notifyDataSetChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        notifyDataSetChanged = true;
                    }
                    if (notifyDataSetChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes through the bound cache service, or a DELETE intent when it is not
            // bound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(item.uri);
                    break;
                }
                final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", item.uri);
                this.startService(intent);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state, reads launch extras, then either starts a
     * background playlist load or builds the playlist directly. The services are bound in onStart,
     * so the service part of auto-play runs later in onServiceConnected.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio427346_activity_title);
        // The controls are inflated from a stub into the music_controls layout.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Listeners are attached only to buttons the layout provides.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must provide the RecyclerView; it is dereferenced at once.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppNameResolver.resolve(this);
        }
        boolean trackInfoPending;
        // Restores the fields saved in onSaveInstanceState. trackInfoPending is true when the info
        // dialog was open or a fetch was pending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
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
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation has a bundle, so false; a fresh launch from the notification sets
        // fromNotification and is also false; only a plain fresh launch is true.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // If the manager is already loading, its result will arrive as a broadcast and nothing new
        // is requested.
        if (!Audio427346_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427346_track_types, R.array.Audio427346_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; with the info dialog open or pending, 0 is passed
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with the saved modes and this class as owner, and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio427346/playlist_4";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withTracks(this, R.array.Audio427346_track_files,
                        R.array.Audio427346_track_titles, R.array.Audio427346_track_descriptions, R.array.Audio427346_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags cannot come from a bundle, so they are worked out from
            // the resources again.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427346_track_types, R.array.Audio427346_track_files);
            }
            // Progress reappears when the running job is an expansion.
            if (Audio427346_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }
        // With STREAM_MUSIC, the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colours first; onToolbarSwatchReady may replace them later.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the info dialog and 3 the indeterminate progress shown
     * while details load.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio427346.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio427346.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and drops the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio427346.this.pendingTask != null) {
                            Audio427346.this.pendingTask.cancel(true);
                            Audio427346.this.pendingTask = null;
                            Audio427346.this.pendingItem = null;
                            Audio427346.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * When enabled, share is always shown as an action with its icon; refresh stays only when
     * needRefreshAction is set, and a deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshMenu();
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
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running fetch and stops blinking; audioService is dropped here rather than in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Returns true for entries handled here; the two shuffle entries change the mode but report
     * false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first, so refreshPlaylistView can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; otherwise super handles them.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Text comes from the service's now-playing title plus a remote item's URI, or from
            // the local current item when the service has no track. When that yields nothing, the
            // app-name text is used.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getTrackTitle();
                    // A title equal to no_track does not count.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                final String shareText = description.length() == 0
                        ? this.getString(R.string.listening_to, AppNameResolver.resolve(this, this.themeColor)) : description;
                final Intent shareActionIntent = new Intent("android.intent.action.SEND");
                shareActionIntent.setType("text/plain");
                shareActionIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareActionIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Reported as handled even when there is no service reference.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The visible row is saved on every pause for restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 3 it starts the matching details fetch;
     * for 2 it copies the stored fields into the view.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams get listener statistics; other items get tag details.
                    if (pendingItem.type.isLiveStream()) {
                        // Stream statistics are fetched only when this URL's last fetch did not
                        // fail. For a URL that failed before, the dialog opens at once with
                        // LoadResult.none(), which shows no statistics.
                        if (this.hasChanged(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final HtmlFetchTask.Listener statsListener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onLoaded(final LoadResult result) {
                                    // A null result marks this URL, so later requests for it skip
                                    // the fetch.
                                    if (result == null) {
                                        Audio427346.this.lastBadHtml = pendingItem.uri;
                                    }
                                    Audio427346.this.showTrackInfo(pendingItem, result);
                                }
                            };
                            final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(statsListener);
                            this.pendingTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        this.showTrackInfo(pendingItem, LoadResult.none());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    // One listener serves both the asset and the URI readers.
                    final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // Pending state is cleared when called; the dialog work is posted to
                            // the handler.
                            Audio427346.this.pendingTask = null;
                            Audio427346.this.pendingItem = null;
                            if (Audio427346.this.handler != null) {
                                Audio427346.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio427346.this.removeDialog(3);
                                        // An empty tag title falls back to the item's title, and
                                        // the statistics field is cleared.
                                        Audio427346.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                        Audio427346.this.trackInfoAlbum = album;
                                        Audio427346.this.trackInfoArtist = artist;
                                        Audio427346.this.trackInfoYear = year;
                                        Audio427346.this.trackInfoShoutcast = "";
                                        Audio427346.this.trackInfoDescription = pendingItem.description;
                                        Audio427346.this.trackInfoScrollY = 0;
                                        Audio427346.this.showingTrackInfo = true;
                                        Audio427346.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are read through a file descriptor from the app's assets, under
                    // the playlist folder when there is one. Example: folder "songs" and uri
                    // "a.mp3" open "songs/a.mp3".
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.pendingTask = assetInfoTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            final String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            // On failure the progress dialog is removed and no info dialog
                            // follows.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio427346.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // All other items are read from their URI.
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                    this.pendingTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{pendingItem.uri});
                    return;
                }
                // No item to fetch: the progress dialog is removed. The removal is posted so it
                // runs after the current showDialog has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio427346.this.removeDialog(3);
                        }
                    });
                }
            }
            return;
        }
        // Each section (heading, divider, text) is shown only when its value is non-empty. GONE
        // removes hidden sections from the layout, so no blank gap is left.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleText;
                // An empty title shows the track_has_no_title text.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText = this.trackInfoTitle;
                } else {
                    titleText = this.getString(R.string.track_has_no_title);
                }
                textView.setText(titleText);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is applied only when a description is shown, and posted so
                    // it runs after the view has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio427346.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu shuffleOptions = shuffleModeMenu.getSubMenu();
            if (shuffleOptions != null) {
                final MenuItem shuffleOption = shuffleOptions.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu repeatOptions = repeatModeMenu.getSubMenu();
            if (repeatOptions != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any other mode check repeat_mode_off.
                int repeatOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatOption = repeatOptions.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage request from handleStoragePermission: on a grant the remembered row
     * becomes the matching sound; a denial does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array (an interrupted request) counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including ones passed to super.
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * For an expandable playlist only: after an expansion it is expanded again, after a save it is
     * reloaded with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio427346_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item of an unfinished fetch is saved so the fetch state can be rebuilt.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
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
     * Binds both services, registers the three local receivers and refreshes the player; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.load(this);
        // serviceStarted is set before binding, so a repeated onStart before the connection
        // arrives does not bind twice.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, keeping one registration per receiver.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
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
            final IntentFilter intentFilter2 = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs before the bind completes, so it first shows what the current service reference
        // allows; onServiceConnected refreshes it again.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, stops the cache pass, unbinds, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving.
        if (this.playlistExpandable && !Audio427346_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds also when a bind was requested but never connected.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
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
        // Cached views are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int titleColor, final int bodyTextColor) {
        // -1 means no toolbar color. bodyTextColor goes to applyThemeColors, where -1 means the
        // accent is derived from the theme.
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for this screen.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Applies results from Audio427346_PlaylistManager to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // attachToService must be set before this.playlist is replaced, as it compares
                // the service's playlist with the old local one. It is true when the service is
                // bound and either has no playlist or has the same one we were showing. In that
                // case the loaded playlist is pushed to the service again after
                // syncServicePlaylist.
                if (Audio427346.this.audioService == null || Audio427346.this.audioService.getPlaylist() != null && !Audio427346.this.audioService.getPlaylist().isSamePlaylist(Audio427346.this.playlist)) {
                    attachToService = false;
                }
                // Modes are read before this.playlist changes, so they come from the saved
                // preferences or the old playlist, and are then forced onto the new one.
                final Playlist.RepeatMode repeatMode = Audio427346.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio427346.this.getShuffleMode();
                final Playlist lastLoadedPlaylist = Audio427346_PlaylistManager.getLastLoadedPlaylist();
                if (lastLoadedPlaylist != null) {
                    Audio427346.this.playlist = lastLoadedPlaylist;
                    Audio427346.this.playlist.repeatMode = repeatMode;
                    Audio427346.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist relies on this.playlist already being the loaded
                    // playlist.
                    Audio427346.this.syncServicePlaylist(Audio427346.this.playlist);
                    Audio427346.this.refreshPlaylistView();
                    Audio427346.this.updateModeIndicators();
                    // The loaded playlist is written back right away, with the modes set above.
                    Audio427346.this.savePlaylist();
                    if (attachToService) {
                        Audio427346.this.audioService.setPlaylist(Audio427346.this.playlist);
                        Audio427346.this.audioService.errorCount = 0;
                    }
                    // The UI is refreshed only after the service has the new playlist, so
                    // isPlayingCurrentPlaylist sees it.
                    Audio427346.this.updatePlayerUi();
                    if (Audio427346.this.audioService != null && Audio427346.this.isPlayingCurrentPlaylist() && Audio427346.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio427346.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be used, so it is expanded from the resources instead.
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio427346.this.expandPlaylist();
                return;
            }
            // Same steps as a load, without the save, since the expand request already asked for
            // one, and the refresh progress ends.
            if ("com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio427346.this.audioService == null || Audio427346.this.audioService.getPlaylist() != null && !Audio427346.this.audioService.getPlaylist().isSamePlaylist(Audio427346.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio427346.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio427346.this.getShuffleMode();
                final Playlist lastLoadedPlaylist = Audio427346_PlaylistManager.getLastLoadedPlaylist();
                if (lastLoadedPlaylist != null) {
                    Audio427346.this.playlist = lastLoadedPlaylist;
                    Audio427346.this.playlist.repeatMode = repeatMode;
                    Audio427346.this.playlist.shuffleMode = shuffleMode;
                    Audio427346.this.syncServicePlaylist(Audio427346.this.playlist);
                    Audio427346.this.refreshPlaylistView();
                    Audio427346.this.updateModeIndicators();
                    if (attachToService) {
                        Audio427346.this.audioService.setPlaylist(Audio427346.this.playlist);
                        Audio427346.this.audioService.errorCount = 0;
                    }
                }
                // Hidden even when no playlist came back.
                Audio427346.this.hideRefreshMenu();
                return;
            }
            // The condition reduces to the ERROR action; only the ERROR_EXPANDING status ends the
            // progress.
            if (!"com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lorlero.RuakRuakPikatanmp3.Audio427346.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio427346.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Mirrors service broadcasts into the player strip.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts while the service plays another playlist are ignored.
            if (!Audio427346.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets progress.
                    case Preparing:
                        if (Audio427346.this.audioService != null) {
                            Audio427346.this.setTrackTitle(Audio427346.this.audioService.getTrackTitle());
                        }
                        Audio427346.this.updatePlayPauseButtons(true);
                        Audio427346.this.stopBlinking();
                        if (Audio427346.this.seekBar != null) {
                            Audio427346.this.seekBar.setProgress(0);
                        }
                        Audio427346.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        Audio427346.this.resetProgress();
                        Audio427346.this.updatePlayPauseButtons(false);
                        Audio427346.this.stopBlinking();
                        if (Audio427346.this.statusText != null && !Audio427346.this.statusText.equals(Audio427346.this.getString(R.string.no_track))) {
                            Audio427346.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        Audio427346.this.updatePlayerUi();
                        Audio427346.this.updatePlayPauseButtons(true);
                        Audio427346.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking.
                    case Paused:
                        Audio427346.this.updatePlayPauseButtons(false);
                        Audio427346.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio427346.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar to the reported position, 0 when the extra is missing.
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio427346.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    Audio427346.this.seekBar.setProgress(intExtra);
                    Audio427346.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text received while the service is stopped
                // and the title shows something other than no_track becomes an empty title.
                if (text == null || text.length() == 0) {
                    text = Audio427346.this.getString(R.string.no_track);
                } else if (Audio427346.this.audioService != null && Audio427346.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio427346.this.statusText != null && !Audio427346.this.statusText.equals(Audio427346.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio427346.this.setTrackTitle(text);
                return;
            }
            if (!"com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // An ERROR broadcast shows its message as the title.
                if ("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Audio427346.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cache record in line with the file
     * system, network and player, returning whether any record changed. onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute.
         */
        Audio427346 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network state is read once for the whole pass.
                final boolean onWifi = NetworkUtils.isWifi();
                final boolean onMobileNetwork = NetworkUtils.isMobile();
                // With a service reference, player state is also reflected into the records.
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // Each iteration checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A file counts as present only when on Wi-Fi and the file exists;
                                // otherwise the record is marked not downloaded. Example: on
                                // mobile data each record with a file is marked not downloaded.
                                if (cacheItem.hasFile) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Marked DOWNLOADED without a file: the mark is confirmed when
                                    // the file exists on Wi-Fi, else the status is reset to NONE.
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // On a mobile network, queued cacheable non-live items start
                                // downloading now.
                                if (onMobileNetwork && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadNow(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Rows still marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other state leaves it
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service reference only the file checks run, with the same rules as
                    // above.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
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
            // Boxed to Boolean; false when there was no playlist or cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
