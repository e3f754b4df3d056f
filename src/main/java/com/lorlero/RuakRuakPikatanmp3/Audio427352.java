/*
 * Drives one playlist screen. It builds the track list from resource arrays, or obtains it from
 * PlaylistManagerService, shows it through TrackListAdapter, and sends user actions to
 * AudioService, mostly as action intents passed to startService. Loaded or expanded playlists come
 * back as local broadcasts. The receiver reapplies the shuffle and repeat modes saved in shared
 * preferences and hands the list to the service through syncServicePlaylist or setPlaylist. A
 * per-track context menu opens track-info dialogs, sets a track as ringtone, notification or alarm
 * sound after permission checks, shares text, and drives AudioCacheService downloads.
 * CacheSyncTask then brings cache entries into line with files on disk and with the service's
 * current track.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * Track list for one playlist plus the play, pause, seek, shuffle and repeat controls for the
 * shared AudioService. The service is bound and the local broadcast receivers are registered in
 * onStart, and both are released in onStop. The playlist itself is loaded, expanded and saved
 * through PlaylistManagerService, and the results come back as broadcasts.
 */
public class Audio427352 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Request codes 1 to 3 name the sound a track should become. They are stored in
     * permissionRequestCode, passed to ActivityCompat.requestPermissions, and switched on again in
     * handleStoragePermission and onRequestPermissionsResult. Alarm is request code 3 but maps to
     * RingtoneManager.TYPE_ALARM, which is 4, so a request code can never be used as a sound type
     * directly.
     */
    private static final int FILE_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int FILE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int FILE_PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * onActivityResult matches this code when the user returns from the system write-settings
     * screen opened by requestWriteSettings.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppNameResolver.resolve, and the share
     * fallbacks pass it back to AppNameResolver.resolve.
     */
    int themeColor;
    private int toolbarColor;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy;
     * callers check it for null because the weak lookup or a pending bind can leave it empty.
     */
    private AudioService audioService;
    /**
     * Guards bindService and unbindService for the cache connection so onStart binds only once and
     * onStop unbinds only what is bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started afresh on each cache-service connection and cancelled in onStop, so a sync never
     * outlives the visible screen.
     */
    private Audio427352.CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
     * can reach its views; it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold the text dialog 2 shows; onSaveInstanceState writes them
     * and onCreate reads them back, so the dialog survives a configuration change with the same
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog; saved as "GettingTrackInfo" so a
     * recreated screen still knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLastBadHtml compares a live-stream uri against this value to skip a second
     * HTML fetch; volatile so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Decides where the playlist comes from: true means PlaylistManagerService loads, expands and
     * saves it; false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first successful
     * autoplay check in onServiceConnected or refreshList clears it so playback is not started
     * twice.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshSpinner falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the
     * spinner once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists, since only
     * those can be expanded again.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingRequest trackLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * permissionRequestCode and pendingTrackIndex are set and cleared as a pair; -1 in either
     * means no sound assignment is waiting on a permission dialog, the settings screen or a
     * permission result.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text instead of queueing several toasts.
     */
    private Toast toast;
    /**
     * Both colours are replaced by applyThemeColors before the controls are tinted; activeColor
     * marks enabled modes and inactiveColor marks modes that are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Last text given to setTrackTitle; it is saved as "StatusText" and compared against the
     * no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * serviceBound becomes true only when the connection is established, while serviceBinding
     * covers the gap after bindService; onStart checks both so it never binds twice, and onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These switches are all true after construction; they decide which context-menu entries
     * onCreateTrackMenu adds, which groups onContextItemSelected acts on, and whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    /**
     * Created with no looper argument, so it posts to the looper of the constructing thread, which
     * for an activity is the main thread; track-info results and fallbacks are posted through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 after the first autoplay check.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    /**
     * Refreshes the seek bar and the current time, then reposts itself once a second only while
     * the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Only sets defaults and builds the callbacks; nothing is bound or registered until onStart,
     * so audioService stays null through onCreate.
     */
    public Audio427352() {
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference through serviceRef; get() can return null, which
                // is why each step below checks audioService before using it.
                Audio427352.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio427352.this.serviceBound = true;
                Audio427352.this.updateControls();
                // After a reconnect the service may already be paused on this playlist, so the
                // blinking current time is restarted to match what a Paused broadcast would have
                // done.
                if(Audio427352.this.audioService != null && Audio427352.this.isPlayingCurrentPlaylist() && Audio427352.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio427352.this.blinker != null) {
                    Audio427352.this.blinker.start();
                }

                // Playlist adoption rules: an empty or absent service playlist is replaced by this
                // one; an equal playlist is adopted from the service so both sides share one
                // instance; a different playlist, belonging to another screen, is left alone.
                if(Audio427352.this.playlist != null && Audio427352.this.audioService != null) {
                    Playlist existingPlaylist = Audio427352.this.audioService.getPlaylist();
                    if(existingPlaylist == null || existingPlaylist.size() == 0) {
                        Audio427352.this.audioService.setPlaylist(Audio427352.this.playlist);
                        Audio427352.this.audioService.errorCount = 0;
                        Audio427352.this.audioService.setAutoResume(false);
                    } else if(Audio427352.this.playlist.isSamePlaylist(existingPlaylist)) {
                        // Switching to the service's instance keeps the current index and playback
                        // state the service updates visible to the adapter without copying.
                        Audio427352.this.playlist = existingPlaylist;
                        Audio427352.this.audioService.errorCount = 0;
                        Audio427352.this.audioService.setAutoResume(false);
                        TrackListAdapter currentAdapter = (TrackListAdapter)Audio427352.this.recyclerView.getAdapter();
                        if(currentAdapter != null) {
                            currentAdapter.setPlaylist(existingPlaylist);
                        }
                    }

                    // An explicit AutoPlayTrack from the launching intent wins over the
                    // fresh-launch autoplay of track 0. Both markers are cleared so a later
                    // reconnect does not start playback again. This block runs only when the
                    // playlist already exists; if the playlist arrives later, refreshList performs
                    // the same autoplay. As there, playback starts only when the service is stopped,
                    // or paused on a different playlist.
                    boolean canAutoPlay = Audio427352.this.audioService.isStopped() || Audio427352.this.audioService.isPaused()
                            && !Audio427352.this.playlist.isSamePlaylist(Audio427352.this.audioService.getPlaylist());
                    if(Audio427352.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Audio427352.this.playTrack(Audio427352.this.autoPlayTrack);
                        }
                        Audio427352.this.autoPlayTrack = -1;
                        Audio427352.this.autoPlayPending = false;
                    } else if(Audio427352.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Audio427352.this.playTrack(0);
                        }
                        Audio427352.this.autoPlayPending = false;
                    }
                }

                // Indicators are refreshed here because the fallback inside getShuffleMode and
                // getRepeatMode can read the service only once it is connected.
                Audio427352.this.updateShuffleIndicator(Audio427352.this.getShuffleMode());
                Audio427352.this.updateRepeatIndicator(Audio427352.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the stale audioService reference stays until
                // onDestroy.
                Audio427352.this.serviceBound = false;
            }
        };
        // On connect, the shared cache file is selected and this screen's own cache file is merged
        // into it before CacheSyncTask starts, so the task runs only after both calls have
        // returned.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audio427352.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio427352.this.cacheServiceBound = true;
                Audio427352.this.cacheService.setCurrentCache("audio_cache.dat");
                Audio427352.this.cacheService.mergeCacheFile("Audio427352_cache.dat");
                // The activity field must be set before execute, because doInBackground
                // dereferences it on the worker thread without a null check.
                Audio427352.this.cacheTask = new CacheSyncTask();
                Audio427352.this.cacheTask.activity = Audio427352.this;
                Audio427352.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio427352.this.cacheServiceBound = false;
                Audio427352.this.trackLoadTask = null;
            }
        };
        // Each tick flips blinkVisible, so the time alternates between shown and hidden for as
        // long as the blinker runs.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(Audio427352.this.currentTimeView != null) {
                    // INVISIBLE rather than GONE keeps the layout from
                    // shifting while the time blinks.
                    Audio427352.this.currentTimeView.setVisibility(Audio427352.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                    Audio427352.this.blinkVisible = !Audio427352.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Runs only while the view and service exist; after onStop has set seekBar to
                // null, a pending post does nothing and does not reschedule.
                if(Audio427352.this.audioService != null && Audio427352.this.seekBar != null) {
                    int position = Audio427352.this.audioService.getPosition();
                    // A position of -1 means the service has none; the progress value then passes
                    // through unchanged, and the label shows "0:00" instead of a formatted time.
                    if(position != -1) {
                        Audio427352.this.seekBar.setProgress(position);
                        Audio427352.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio427352.this.seekBar.setProgress(position);
                        Audio427352.this.setCurrentTime("0:00");
                    }

                    if(Audio427352.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view's handler;
                        // rescheduling happens only while isPlaying is true.
                        Audio427352.this.seekBar.postDelayed(Audio427352.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats a track as "title (details)". With artist "A", album "B" and year "1999" the title
     * becomes "Song (A, B, 1999)"; with no artist, album "B" and year "2000" it becomes "Song (B,
     * 2000)"; with only a year it becomes "Song (1999)". With no title, the uri alone is used. The
     * result is always passed through the listening_to format string, even when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For a remote item, the uri is appended after a space, e.g. "Song (A)" followed
                // by " " and the stream uri; local items show the title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if(item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.listening_to, text);
    }

    /**
     * The common gate for live controls: true only when the service object exists, this screen has
     * a playlist, and the service is working on that same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The expander is passed through the static PlaylistManagerService.setLoadedPlaylist, not
     * through the intent. It must be set before the service starts. The resource arrays passed
     * here must be the same ones onCreate uses to build a non-expandable list.
     */
    private void expandPlaylist() {
        // Uses the application context, so the service request does not hold a reference to this
        // activity.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), PlaylistManagerService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427352/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle and repeat modes are copied into the expander so the expanded list
        // starts with the modes the user last chose.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        PlaylistManagerService.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_files);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_titles);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_descriptions);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_types);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427352_playlist.json");
        // With SAVE_AFTER_EXPANDING the expanded list is written to the same json file
        // loadPlaylist reads, so the next load can succeed without another expand.
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
        // ERROR_EXPANDING, reaches PlaylistManagerReceiver.
        this.startRefreshSpinner();
    }

    /**
     * maxAge is in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     * PlaylistManagerService decides with it, and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.LOAD", null, this, PlaylistManagerService.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427352_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            // With no playlist in the service, the index and state steps are skipped and
            // newPlaylist is simply handed over.
            if(currentPlaylist != null) {
                Playlist.reset();
                // If the service still holds this screen's previous list, nothing needs remapping.
                // If it holds a different playlist, the method returns early so another screen's
                // playback is untouched.
                if(!currentPlaylist.matches(this.playlist)) {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Remapping the current track: the service's index is kept when its item is
                    // still the playing track. Otherwise the track is looked up in the new list by
                    // item, then by uri. Example: the service says index 3 but its current item
                    // moved; indexOf finds it at 5, so the new list selects 5. A -1 result fails
                    // isValidIndex and leaves the new list's own index alone.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so rows built from the new list show the
                // same playing or paused marker.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // errorCount is reset each time the service gets a new playlist object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void updateControls() {
        // The seek bar is looked up again on every call because onStop sets the cached reference
        // to null.
        this.seekBar = (SeekBar)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown text only when no title view is cached,
                    // no text exists yet, or no_track is shown; error text or now-playing text
                    // from broadcasts is not overwritten. playTrack sets titleView to null to
                    // force this replacement.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int currentTimeMillisecs = this.audioService.getPosition();
                    String currentTime;
                    if(currentTimeMillisecs != -1) {
                        // Progress and max are both in milliseconds, so a position of 90000 in a
                        // 180000 track puts the thumb halfway.
                        this.seekBar.setProgress(currentTimeMillisecs);
                        currentTime = TimeFormatter.format(currentTimeMillisecs);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTime(currentTime);
                    int totalTimeMillisecs = this.audioService.getDuration();
                    this.setTotalTime(totalTimeMillisecs != -1 ? TimeFormatter.format(totalTimeMillisecs) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is attached again on every call. Only touch changes seek, and only
                // while this playlist is playing; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if(fromTouch && Audio427352.this.audioService != null) {
                            if(Audio427352.this.isPlayingCurrentPlaylist()) {
                                Audio427352.this.audioService.seekTo(progress);
                            }

                            Audio427352.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the controls are reset to an idle
                // state and rows are redrawn so none show as active.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is made visible. A true argument counts only if this screen's
     * playlist is the one playing, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The index is set on this playlist first, so even when no track or service is available the
     * selection moves. Only with both does the service receive this playlist and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null?adapter.getItem(index):null;
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", index);
            // startService keeps playback running after this screen unbinds in onStop.
            this.startService(intent);
            this.titleView = null;
            // If no connection exists yet, the same intent is used to bind; onServiceConnected
            // then calls updateControls, which the bound branch calls directly.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, while notification and alarm entries need
            // only their switches.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, Menu.NONE, com.lorlero.RuakRuakPikatanmp3.R.string.audio_context_menu_share);
                return;
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position; -1 marks an entry that is not tied to a track,
        // which goes to the superclass.
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            int itemGroup;
            AudioItem track;
            itemGroup = item.getGroupId();
            // The item is stored before showDialog(3), because onPrepareDialog for that id reads
            // pendingTrackInfoItem to start the fetch.
            if(itemGroup == 6) {
                if(this.playlist != null) {
                    track = this.playlist.getItem(trackIndex);
                    if(track != null) {
                        this.pendingTrackInfoItem = track;
                        this.showDialog(3);
                    }
                }
            } else {
                // default appears before the numbered cases, but Java matches cases first: groups
                // 1 to 4 reach their cases below, and every other group falls into the nested
                // switch, whose own default sends unknown groups to the superclass.
                switch(itemGroup) {
                    default:
                        switch(itemGroup) {
                            // Group 11 downloads a track and plays it afterwards; only cacheable
                            // tracks that are not live streams qualify.
                            case 11:
                                if(this.playlist != null) {
                                    track = this.playlist.getItem(trackIndex);
                                    if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        // The play PendingIntent's request code is taken first;
                                        // the load PendingIntent below takes the next one, so the
                                        // two never share a code.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                                        if(playlist != null) {
                                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID", playlist.id);
                                        }

                                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX", PlaylistManagerService.getPrefsPrefix());
                                        if(title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                                        }

                                        // The load intent is wrapped and put into the play intent,
                                        // so the service receiving the play request can also
                                        // reload this screen's saved playlist file.
                                        Intent loadIntent = PlaylistManagerService.createLoadIntent(this, "Audio427352_playlist.json");
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(). PendingIntents that differ only in
                                        // extras are matched by request code, so reusing a code
                                        // could return an existing PendingIntent instead of this
                                        // one.
                                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if(playPendingIntent != null) {
                                            // A bound cache service is called directly. Otherwise
                                            // the same request, with the play PendingIntent as
                                            // AUTOPLAY_INTENT, is sent to AudioCacheService as a
                                            // DOWNLOAD intent.
                                            if(this.cacheService != null) {
                                                this.cacheService.download(track.uri, false, true, playPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                this.startService(downloadIntent);
                                            }

                                            getEventName();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 downloads without autoplay, through the bound service or a
                            // DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if(this.playlist != null) {
                                    track = this.playlist.getItem(trackIndex);
                                    if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if(this.cacheService == null) {
                                            intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.downloadNow(track.uri);
                                        }
                                    }
                                }
                                break;
                            // Group 13 cancels a download only through a bound cache service;
                            // there is no intent fallback.
                            case 13:
                                if(this.playlist != null && this.cacheService != null) {
                                    track = this.playlist.getItem(trackIndex);
                                    if(track != null) {
                                        this.cacheService.cancelDownload(track.uri);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both start playback of the chosen track.
                            case 14:
                            case 15:
                                this.playTrack(trackIndex);
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            case 16:
                                // Group 16 pauses only when the chosen row is the current track of
                                // the playlist the service is playing; any other row does nothing.
                                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setAutoResume(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            case 17:
                                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.errorCount = 0;
                                    this.audioService.setAutoResume(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                                break;
                            case 18:
                                // Group 18 resets a track. For the service's current track it also
                                // seeks to 0. With a cache service bound, the cached item size is
                                // set to 0. Rows are redrawn only if one of these happened.
                                if(this.audioService != null && this.playlist != null) {
                                    boolean positionReset = false;
                                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                        this.audioService.errorCount = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if(this.cacheService != null) {
                                            this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                                        }

                                        positionReset = true;
                                    } else if(this.cacheService != null) {
                                        this.cacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                                        positionReset = true;
                                    }

                                    if(positionReset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Group 19 deletes the cached copy through the bound service, or
                            // through a DELETE intent when it is not bound.
                            case 19:
                                if(this.playlist != null) {
                                    track = this.playlist.getItem(trackIndex);
                                    if(track != null) {
                                        if(this.cacheService == null) {
                                            intent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", track.uri);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.deleteItem(track.uri);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                    // Sound assignment runs in two stages: write-settings access first (API 23 and
                    // later), then storage permission in handleStoragePermission, which also
                    // performs the assignment when both are already granted.
                    case 1:
                        if(this.ringtoneEnabled) {
                            if(this.canWriteSettings()) {
                                this.handleStoragePermission(FILE_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                            } else {
                                this.requestWriteSettings(FILE_PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationEnabled) {
                            if(this.canWriteSettings()) {
                                this.handleStoragePermission(FILE_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                            } else {
                                this.requestWriteSettings(FILE_PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmEnabled) {
                            if(this.canWriteSettings()) {
                                this.handleStoragePermission(FILE_PERMISSIONS_REQUEST_ALARM, trackIndex);
                            } else {
                                this.requestWriteSettings(FILE_PERMISSIONS_REQUEST_ALARM, trackIndex);
                            }
                        }
                        break;
                    // Group 4 shares text built from the chosen row, not from the track that is
                    // playing.
                    case 4:
                        if(this.shareEnabled) {
                            intent = null;
                            AudioItem sharedItem;
                            String nowPlayingText;
                            if(this.playlist != null) {
                                sharedItem = this.playlist.getItem(trackIndex);
                                if(sharedItem != null) {
                                    nowPlayingText = this.buildNowPlayingText(sharedItem);
                                    if(nowPlayingText.length() == 0) {
                                        nowPlayingText = this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.listening_to, AppNameResolver.resolve(this, this.themeColor));
                                    }

                                    // An implicit ACTION_SEND with text/plain lets any app that
                                    // accepts shared text receive it.
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                            }
                        }
                }
            }

            // true is returned for every group handled here, including when a missing playlist or
            // service means nothing was done.
            return true;
        }
    }

    /**
     * A null uri returns false. Example: with lastBadHtml null and uri "u", the result is true and
     * the HTML fetch runs.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no runtime write-settings
     * grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // The pending request is stored before the dialog opens, because onActivityResult resumes
        // from these fields after the settings screen returns.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Any answer other than OK, and a cancel, clear the pending request so a later
                    // return from the settings screen does nothing.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens this app's own page in the write-settings screen.
                        settingsIntent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                        Audio427352.this.startActivityForResult(settingsIntent, Audio427352.WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio427352.this.permissionRequestCode = -1;
                        Audio427352.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio427352.this.permissionRequestCode = -1;
                        Audio427352.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio427352.this.permissionRequestCode = -1;
                Audio427352.this.pendingTrackIndex = -1;
            }
        });
    }

    private void handleStoragePermission(int requestCode, int trackIndex) {
        // The request is stored first, since the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains it first; OK asks for
            // the permission with the stored request code, and any other answer clears the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427352.this.permissionRequestCode = -1;
                                Audio427352.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427352.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427352.this.permissionRequestCode);
                                break;
                            default:
                                Audio427352.this.permissionRequestCode = -1;
                                Audio427352.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio427352.this.permissionRequestCode = -1;
                        Audio427352.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale, the system permission prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            int soundType;
            // Request codes 1, 2 and 3 map to the RingtoneManager types. These are the only values
            // getSoundTypeName and setAsSound accept.
            switch(requestCode) {
                case FILE_PERMISSIONS_REQUEST_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case FILE_PERMISSIONS_REQUEST_NOTIFICATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case FILE_PERMISSIONS_REQUEST_ALARM:
                    soundType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    soundType = -1;
            }

            if(soundType != -1) {
                this.setAsSound(trackIndex, soundType);
            }

            // Once the sound is handed to setAsSound, the pending request is cleared so a later
            // settings return or permission result does not repeat it.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which value; tapping outside or
     * pressing back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String sdCardState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sdCardState);
    }

    /**
     * Checks run in order: external storage, playlist, valid index, live stream, then telephony
     * for the ringtone type. Each failure shows its own toast. Passing all checks starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony can still set notification and alarm sounds. Only
                    // the ringtone type is refused, with a toast.
                    if(this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only the RingtoneManager types made from the request codes. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeResId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = com.lorlero.RuakRuakPikatanmp3.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = com.lorlero.RuakRuakPikatanmp3.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = com.lorlero.RuakRuakPikatanmp3.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(soundTypeResId);
    }

    /**
     * The saved index defaults to 0, the top of the list, when nothing has been stored.
     */
    private void restoreScrollPosition() {
        // getPreferences is per activity, so each list keeps its own scroll
        // position.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that case is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index go into the same per-activity
                    // preferences as the scroll index.
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Unlike getPreferences, this named file is shared by any code that opens the same name, so
     * the shuffle and repeat modes saved here are not tied to this one activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException. The result is null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist's mode and then the service's mode are consulted
     * only when no saved value could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                shuffleMode = this.audioService != null?this.audioService.getShuffleMode():Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            // The local list is shuffled only when switching to SHUFFLE; switching back to
            // SEQUENTIAL changes only the mode field.
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist activePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            // When the service holds this same playlist, contentEquals is true and the list is not
            // shuffled a second time; a different or differing service list is shuffled on its
            // own.
            boolean needsShuffle = this.playlist != null?!activePlaylist.contentEquals(this.playlist):true;
            if(mode == Playlist.ShuffleMode.SHUFFLE && needsShuffle) {
                activePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The chosen mode is persisted, so getShuffleMode returns it and
                // PlaylistManagerReceiver reapplies it to the next loaded list.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and change silently; the indicator button passes a message that
        // is shown as a toast.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * A missing key gives OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * The saved preference wins; the playlist's and then the service's repeat mode are fallbacks
     * used only when no saved value could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedRepeatMode = this.loadSavedRepeatMode();
        Playlist.RepeatMode repeatMode;
        if(loadedRepeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        } else {
            repeatMode = loadedRepeatMode;
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first so the track in progress follows the new mode; the local
        // playlist and the indicator follow, and the choice is persisted.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.action.SAVE", null, this, PlaylistManagerService.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427352_playlist.json");
        // The playlist to save is passed through the static setLoadedPlaylist, not through the intent,
        // and must be set before startService.
        PlaylistManagerService.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The refresh item's action view serves as the spinner. If the menu is not built yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner for
     * finished work.
     */
    void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.lorlero.RuakRuakPikatanmp3.R.string.Audio427352_activity_title);
        // The control bar comes from a ViewStub. A stub can be inflated only once, and a null
        // result hides the stub.
        ViewStub controlsStub = (ViewStub)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(com.lorlero.RuakRuakPikatanmp3.R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from the music_controls
            // layout.
            controlsStub.setInflatedId(View.NO_ID);
            View layoutView = controlsStub.inflate();
            if(layoutView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat buttons all go through onClick, which tells them
        // apart by view id.
        ImageButton controlButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.prev);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.next);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_shuffle);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        controlButton = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_repeat);
        if(controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main; it is used without a null check here and in
        // several methods that read its adapter.
        this.recyclerView = (RecyclerView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppNameResolver.resolve(this);
        }

        boolean isShowingTrackInfo = false;
        if(savedInstanceState != null) {
            // A restored track-info dialog, or a track-info fetch still under way, makes
            // isShowingTrackInfo true, which later switches the playlist load to a max age of 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects and
            // updateControls decides on its own text.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isFromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: a normal fresh launch (no bundle, not from a notification) sets autoplay
        // pending; a rotation (bundle present) or a launch from the notification does not.
        this.autoPlayPending = savedInstanceState == null && !isFromNotification;
        // While PlaylistManagerService is still busy from an earlier instance, no new load is
        // started. Its result arrives as a broadcast once the receiver is registered in onStart.
        if(!PlaylistManagerService.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track types and files resource
            // arrays, the same arrays expandPlaylist passes to the service.
            this.playlistExpandable = Playlist.isExpandable(this, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_types, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a saved playlist up to 86400000 ms (one day) old is requested; 0 is
                // passed instead while a track-info dialog is shown or being prepared.
                long maxAgeMillis = !this.showingTrackInfo && !isShowingTrackInfo?86400000L:0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The non-expandable list is built synchronously and shown at once. Because
                // audioService is still null in onCreate, refreshList skips autoplay here and
                // onServiceConnected performs it after the bind made in onStart.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427352/playlist_6";
                Playlist.PlaylistExpander loaded = expander.withTracks(this, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_files, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_titles, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_descriptions, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // These flags are only recomputed on a fresh start; after recreation they came
                // from the saved bundle.
                this.playlistExpandable = Playlist.isExpandable(this, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_types, com.lorlero.RuakRuakPikatanmp3.R.array.Audio427352_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(PlaylistManagerService.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even before
        // anything plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies palette colours.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.Audio427352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.lorlero.RuakRuakPikatanmp3.R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.lorlero.RuakRuakPikatanmp3.R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // The share item is either forced to an always-visible action with a share icon or removed
        // from the menu entirely.
        if(this.shareActionEnabled) {
            item = menu.findItem(com.lorlero.RuakRuakPikatanmp3.R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.lorlero.RuakRuakPikatanmp3.R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is started now that the item exists.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.lorlero.RuakRuakPikatanmp3.R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.lorlero.RuakRuakPikatanmp3.R.id.refresh);
        }

        // The superclass receives the inflater and menu together with false for its own menu
        // handling.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry; repeat modes without their
        // own entry fall back to checking "off".
        MenuItem item = menu.findItem(com.lorlero.RuakRuakPikatanmp3.R.id.shuffle_mode);
        SubMenu subMenu;
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL?com.lorlero.RuakRuakPikatanmp3.R.id.shuffle_mode_off:com.lorlero.RuakRuakPikatanmp3.R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int resId = com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        resId = com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // This entry only shows the no_current_track toast; it does not scroll the list.
            case com.lorlero.RuakRuakPikatanmp3.R.id.goto_current_track:
                Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.lorlero.RuakRuakPikatanmp3.R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries are handled only while a playlist exists; otherwise they fall through
            // to the superclass.
            case com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.lorlero.RuakRuakPikatanmp3.R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.lorlero.RuakRuakPikatanmp3.R.id.share:
                // Share text source order: the service's title plus the uri for remote items when
                // the service has a track, else this playlist's current item, else the app name as
                // fallback. The service branch does not check which playlist the service is
                // playing.
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track))) {
                        shareText = this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0 ? this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.listening_to, AppNameResolver.resolve(this, this.themeColor)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries change the mode but report false, so the superclass also
            // receives them.
            case com.lorlero.RuakRuakPikatanmp3.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.lorlero.RuakRuakPikatanmp3.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action for whatever it is playing, not only for this
            // playlist.
            case com.lorlero.RuakRuakPikatanmp3.R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, and items reported as false, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning to the screen or a later refresh
        // starts from the same row.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Only expandable playlists react here. A saved status of EXPANDED triggers another expand,
     * and SAVED triggers a load allowing a one-day-old file; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = PlaylistManagerService.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is shown; otherwise
        // the last stored value is kept in the field but not written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences each time the screen starts.
        this.playerType = PodcastPreferences.load(this);
        if(!this.serviceBound && !this.serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            this.serviceBinding = true;
            // The bind intent carries the START action, so the bind and a later startService for
            // the same service share one intent shape.
            Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // sets it to null, so a start/stop pair always registers once and unregisters once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Draws the controls at once; the audio connection calls updateControls again when it is
        // established.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless PlaylistManagerService is already saving or
        // expanding, which would write the file itself.
        if(this.playlistExpandable && !PlaylistManagerService.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache sync is cancelled before the cache service is unbound, so its loop stops at
        // its next isCancelled check.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding happens when the connection completed or is still pending. serviceBinding is
        // cleared with it so the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Setting these views to null forces updateControls and setTrackTitle to look them up
        // again after a restart; the stopped spinner also clears any deferred spinner request.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled so its callback does not post to a destroyed
        // screen.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int dominantLightMutedColor) {
        // -1 means no swatch colour was found, and the control bar keeps its layout background.
        if(toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(dominantLightMutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.lorlero.RuakRuakPikatanmp3.R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending track index is used first and then
        // cleared for every request code, granted or not.
        switch(requestCode) {
            case FILE_PERMISSIONS_REQUEST_RINGTONE:
                // Only one permission is requested, so grantResults[0] is its result; an empty
                // array, as on an interrupted request, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_PERMISSIONS_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_PERMISSIONS_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; write access is checked again with
        // canWriteSettings, and only a granted access with a stored request continues to the
        // storage step.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is prepared on each showDialog. For artist, album, year, shoutcast and
        // description, the heading, divider and text are shown together when the value is
        // non-empty and hidden together otherwise.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.track_has_no_title));
                }

                View heading;
                View line;
                TextView text;
                heading = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.artist_heading);
                line = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427352.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and goes
                    // straight to the info dialog with LoadResult.none().
                    if(this.isDifferentFromLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Audio427352HtmlInfoCallback taskListener = new Audio427352HtmlInfoCallback(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(taskListener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, LoadResult.none());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    Audio427352TrackInfoCallback taskListener = new Audio427352TrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder "music" and
                            // uri "a.mp3" open "music/a.mp3" from the assets.
                            if(folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio427352AssetFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio427352NoTrackInfoRunnable(this));
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Managed dialogs are created once and reused, so this view is inflated once per
                // dialog instance and filled again by onPrepareDialog on each show.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.lorlero.RuakRuakPikatanmp3.R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.lorlero.RuakRuakPikatanmp3.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio427352.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427352.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one and prepares it again.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio427352.this.trackInfoTask != null) {
                            Audio427352.this.trackInfoTask.cancel(true);
                            Audio427352.this.trackInfoTask = null;
                            Audio427352.this.pendingTrackInfoItem = null;
                            Audio427352.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called by the info callbacks. The task fields are cleared at once, and the UI work is posted
     * to the main handler: the progress dialog is removed, the fields are filled and dialog 2 is
     * shown.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio427352.this.removeDialog(3);
                    String shoutcastString;
                    // LoadResult.none() is compared by identity; only a real result adds the
                    // stream name and listener statistics.
                    if(result != null && result != LoadResult.none()) {
                        String lineSep = System.getProperty("line.separator");
                        if(result.getStreamName().length() > 0) {
                            // The stream name goes under the title after a blank line, i.e. title,
                            // line break, line break, stream name.
                            Audio427352.this.trackInfoTitle = new StringBuilder().append(item.title).append(lineSep).append(lineSep).append(result.getStreamName()).toString();
                        } else {
                            Audio427352.this.trackInfoTitle = item.title;
                        }

                        // A non-zero online value selects the online status string. The shoutcast
                        // text then lists status, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        int statusResId = result.online != 0?com.lorlero.RuakRuakPikatanmp3.R.string.metadata_status_online:com.lorlero.RuakRuakPikatanmp3.R.string.metadata_status_offline;
                        shoutcastString = new StringBuilder().append(Audio427352.this.getString(statusResId)).append(lineSep).append(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSep).append(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep).append(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.metadata_max_listeners, result.maxListeners)).append(lineSep).append(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.metadata_bitrate, result.bitrate)).toString();
                    } else {
                        Audio427352.this.trackInfoTitle = item.title;
                        shoutcastString = "";
                    }

                    Audio427352.this.trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are emptied so their sections are hidden; only title,
                    // shoutcast data and description remain.
                    Audio427352.this.trackInfoArtist = "";
                    Audio427352.this.trackInfoAlbum = "";
                    Audio427352.this.trackInfoYear = "";
                    Audio427352.this.trackInfoDescription = item.description;
                    Audio427352.this.trackInfoScrollY = 0;
                    Audio427352.this.showingTrackInfo = true;
                    Audio427352.this.showDialog(2);
                    Audio427352.this.isDifferentFromLastBadHtml(item.uri);
                }
            });
        }

    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // The toast is created with empty text and a short duration; showToast then
                // replaces the text on each call.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void applyThemeColors(int lightMutedColor) {
        // -1 asks for the colour from the toolbar theme; if that theme reference resolves to 0,
        // activeColor keeps its previous value.
        if(lightMutedColor == -1) {
            int textStyle = ThemeUtils.resolveThemeRef(this, com.lorlero.RuakRuakPikatanmp3.R.attr.toolbar_theme);
            if(textStyle != 0) {
                lightMutedColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, textStyle));
                this.activeColor = lightMutedColor;
            }
        } else {
            this.activeColor = lightMutedColor;
        }

        // inactiveColor is a blend of the toolbar theme and activeColor, or equals activeColor
        // when no theme is found.
        this.inactiveColor = this.activeColor;
        int textStyle = ThemeUtils.resolveThemeRef(this, com.lorlero.RuakRuakPikatanmp3.R.attr.toolbar_theme);
        if(textStyle != 0) {
            this.inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, textStyle), this.activeColor);
        }

        ImageView controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.play);
        if(controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.pause);
        if(controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView textView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.prev);
        if(controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.next);
        if(controlView != null) {
            controlView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_shuffle);
        if(controlView != null) {
            controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_repeat);
        if(controlView != null) {
            controlView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only changes the tint and keeps the icon already set; every other
                    // value restores the shuffle icon with the inactive tint.
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with its own icon; ALL_TRACKS keeps the plain repeat
                // icon and is shown by the active tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.lorlero.RuakRuakPikatanmp3.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.lorlero.RuakRuakPikatanmp3.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void setCurrentTime(String currentTime) {
        // The view is looked up once and then cached; onStop does not clear this cache, unlike
        // seekBar and titleView.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    private void setTotalTime(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so onSaveInstanceState still
        // saves the latest title.
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            // The blinker can stop during a hidden phase, so the time is forced back to visible.
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == com.lorlero.RuakRuakPikatanmp3.R.id.play) {
                if(this.audioService != null) {
                    // Play always hands this screen's playlist to the service and starts at its
                    // current index, or at 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.prev) {
                // When this playlist is playing, previous and next are sent to the service;
                // otherwise only the local selection moves and the rows are redrawn, and nothing
                // starts playing.
                if(this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.lorlero.RuakRuakPikatanmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(mode, this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(mode, this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.audio_shuffle_is_off));
                }
            } else if(id == com.lorlero.RuakRuakPikatanmp3.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                String message;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch(mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.repeating_current_song);
                        this.setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.repeating_all_songs);
                        this.setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.repeat_is_off);
                        this.setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void refreshList() {
        if(this.recyclerView != null) {
            // The adapter is created once with this activity as its selection and menu listeners;
            // later calls only swap in the new playlist.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, com.lorlero.RuakRuakPikatanmp3.R.layout.audio_list_row_audio427352));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // Example: service paused on this same list, so nothing plays and the user's pause
            // stands; paused on a different list, so the chosen track plays.
            if(this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist;
                if(this.autoPlayTrack >= 0) {
                    isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayPending) {
                        // With no explicit track and no pending fresh-launch autoplay, the method
                        // returns here.
                        return;
                    }

                    isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For loads and expands, attachToService is computed before the local playlist is
            // replaced. The service gets the new list only when it holds nothing or holds the list
            // this screen had before.
            boolean attachToService = true;
            if("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(Audio427352.this.audioService == null || Audio427352.this.audioService.getPlaylist() != null && !Audio427352.this.audioService.getPlaylist().isSamePlaylist(Audio427352.this.playlist)) {
                    attachToService = false;
                }

                // The saved modes are read before the loaded list replaces the local one, and then
                // written onto it, so the file's stored modes never override the user's choice.
                Playlist.RepeatMode savedRepeatMode = Audio427352.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio427352.this.getShuffleMode();
                Playlist loadedPlaylist = PlaylistManagerService.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio427352.this.playlist = loadedPlaylist;
                    Audio427352.this.playlist.repeatMode = savedRepeatMode;
                    Audio427352.this.playlist.shuffleMode = savedShuffleMode;
                    Audio427352.this.syncServicePlaylist(Audio427352.this.playlist);
                    Audio427352.this.refreshList();
                    Audio427352.this.updateShuffleIndicator(Audio427352.this.getShuffleMode());
                    Audio427352.this.updateRepeatIndicator(Audio427352.this.getRepeatMode());
                    // A loaded list is written back at once. The expanded path below does not
                    // save, since expandPlaylist asked the service to save after expanding.
                    Audio427352.this.savePlaylist();
                    if(attachToService) {
                        Audio427352.this.audioService.setPlaylist(Audio427352.this.playlist);
                        Audio427352.this.audioService.errorCount = 0;
                    }

                    Audio427352.this.updateControls();
                    // Matches the reconnect logic: a service paused on this playlist restarts the
                    // blinking time display.
                    if(Audio427352.this.audioService != null && Audio427352.this.isPlayingCurrentPlaylist() && Audio427352.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio427352.this.blinker != null) {
                        Audio427352.this.blinker.start();
                    }
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist triggers a full expand with its spinner.
                Audio427352.this.expandPlaylist();
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio427352.this.audioService == null || Audio427352.this.audioService.getPlaylist() != null && !Audio427352.this.audioService.getPlaylist().isSamePlaylist(Audio427352.this.playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode savedRepeatMode = Audio427352.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio427352.this.getShuffleMode();
                Playlist loadedPlaylist = PlaylistManagerService.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio427352.this.playlist = loadedPlaylist;
                    Audio427352.this.playlist.repeatMode = savedRepeatMode;
                    Audio427352.this.playlist.shuffleMode = savedShuffleMode;
                    Audio427352.this.syncServicePlaylist(Audio427352.this.playlist);
                    Audio427352.this.refreshList();
                    Audio427352.this.updateShuffleIndicator(Audio427352.this.getShuffleMode());
                    Audio427352.this.updateRepeatIndicator(Audio427352.this.getRepeatMode());
                    if(attachToService) {
                        Audio427352.this.audioService.setPlaylist(Audio427352.this.playlist);
                        Audio427352.this.audioService.errorCount = 0;
                    }
                }

                Audio427352.this.stopRefreshSpinner();
            } else if(!"com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.lorlero.RuakRuakPikatanmp3.Audio427352.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                    // spinner, and other statuses are ignored.
                    String status = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                Audio427352.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback never changes these controls.
            if(!Audio427352.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch(AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing shows pause at once and resets progress and time, so the controls
                    // react before audio actually starts.
                    case Preparing:
                        if(Audio427352.this.audioService != null) {
                            Audio427352.this.setTrackTitle(Audio427352.this.audioService.getTrackTitle());
                        }

                        Audio427352.this.updatePlayPauseButtons(true);
                        Audio427352.this.stopBlinking();
                        if(Audio427352.this.seekBar != null) {
                            Audio427352.this.seekBar.setProgress(0);
                        }

                        Audio427352.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if(Audio427352.this.seekBar == null) {
                            Audio427352.this.seekBar = (SeekBar)Audio427352.this.findViewById(com.lorlero.RuakRuakPikatanmp3.R.id.seekbar);
                        }

                        if(Audio427352.this.seekBar != null) {
                            Audio427352.this.seekBar.setProgress(0);
                        }

                        Audio427352.this.setCurrentTime("0:00");
                        Audio427352.this.updatePlayPauseButtons(false);
                        Audio427352.this.stopBlinking();
                        // On stop, the title is cleared unless the no_track text is showing, which
                        // stays.
                        if(Audio427352.this.statusText != null && !Audio427352.this.statusText.equals(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track))) {
                            Audio427352.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updateControls, which sets the seek bar maximum and
                        // reposts progressUpdater; the blinking of a paused time display stops.
                        Audio427352.this.updateControls();
                        Audio427352.this.updatePlayPauseButtons(true);
                        Audio427352.this.stopBlinking();
                        break;
                    case Paused:
                        Audio427352.this.updatePlayPauseButtons(false);
                        if(Audio427352.this.blinker != null) {
                            Audio427352.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the active
                // track.
                RecyclerView.Adapter adapter = Audio427352.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio427352.this.seekBar != null) {
                    // SEEK_POSITION is in milliseconds, the same unit as the seek bar progress; 0
                    // is used when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    Audio427352.this.seekBar.setProgress(seekPosition);
                    Audio427352.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // already shown, a non-empty text is blanked instead.
                if(text != null && text.length() != 0) {
                    if(Audio427352.this.audioService != null && Audio427352.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio427352.this.statusText != null && !Audio427352.this.statusText.equals(Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio427352.this.getString(com.lorlero.RuakRuakPikatanmp3.R.string.no_track);
                }

                Audio427352.this.setTrackTitle(text);
            } else if(!"com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action) && "com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if(text != null) {
                    Audio427352.this.setTrackTitle(text);
                }
            }

        }
    }

    /**
     * Runs on a worker thread and reads the activity's playlist and services through the activity
     * field. For each cached playlist entry it corrects the downloaded flag or status against the
     * file on disk, stops PLAYING or STREAMING marks on tracks that are not current, and copies
     * the service state onto the current track. It stops early when cancelled and reports whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427352 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean wifiAvailable = NetworkUtils.isWifi();
                boolean onMobileNetwork = NetworkUtils.isMobile();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() stands in as the
                    // current item, so no row of this list matches it.
                    AudioItem currentItem = isCurrentPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            String filePath;
                            boolean fileExists;
                            if(this.activity.cacheService.isAvailable(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                // An entry with no file but status DOWNLOADED is re-checked: a
                                // file found at its path marks it downloaded, and otherwise its
                                // status returns to NONE.
                                if(!cacheItem.hasFile) {
                                    if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        filePath = cacheItem.filePath;
                                        fileExists = false;
                                        if(wifiAvailable && this.activity.cacheService != null && filePath != null && filePath.length() > 0 && (new File(filePath)).exists()) {
                                            fileExists = true;
                                        }

                                        if(fileExists) {
                                            this.activity.cacheService.setItemDownloaded(key, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                        }

                                        changed = true;
                                    }
                                } else {
                                    // An entry that claims a file but whose path no longer passes
                                    // the check is marked not downloaded.
                                    filePath = cacheItem.filePath;
                                    fileExists = false;
                                    if(wifiAvailable && this.activity.cacheService != null && filePath != null && filePath.length() > 0 && (new File(filePath)).exists()) {
                                        fileExists = true;
                                    }

                                    if(!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status state = cacheItem.status;
                                // On a mobile network, a QUEUED entry is queued again, but only for
                                // a downloadable item that is not a live stream.
                                if(onMobileNetwork && state == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadNow(item.uri);
                                    }
                                } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state its
                            // entry is left unchanged.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.Status state;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        state = CacheItem.Status.STREAMING;
                                    } else {
                                        state = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.Status.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(key, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; no playing or queued
                    // statuses are touched.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(this.activity.cacheService.isAvailable(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                boolean fileExists;
                                String filePath;
                                if(!cacheItem.hasFile) {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    filePath = cacheItem.filePath;
                                    fileExists = false;
                                    if(wifiAvailable && this.activity.cacheService != null && filePath != null && filePath.length() > 0 && (new File(filePath)).exists()) {
                                        fileExists = true;
                                    }

                                    if(fileExists) {
                                        this.activity.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                } else {
                                    filePath = cacheItem.filePath;
                                    fileExists = false;
                                    if(wifiAvailable && this.activity.cacheService != null && filePath != null && filePath.length() > 0 && (new File(filePath)).exists()) {
                                        fileExists = true;
                                    }

                                    if(fileExists) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any cache entry changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // Rows are redrawn only when the task was not cancelled and something changed, which
            // avoids a full rebind after every sync.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
