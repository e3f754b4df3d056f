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
 * The activity is its own click listener and its own track-selection and track-menu listener.
 * refreshList passes it three times to the TrackListAdapter constructor, so row taps arrive in
 * onTrackSelected and row menus arrive in onCreateTrackMenu.
 */
public class Audio427345 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener {

    private static boolean firstRun = true;

    /**
     * A single static checker is shared by every instance of this activity. isParentReachable asks
     * it, with the key "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady. It is used as the
     * control panel's background.
     */
    private int toolbarColor;
    /**
     * -1 means the name key has not been resolved yet. onCreate resolves it once with
     * AppNameResolver.resolve(this). The share paths later pass it back to AppNameResolver.resolve
     * to get the text used when nothing is playing.
     */
    int appNameKey = -1;
    /**
     * Together with pendingItemIndex, this records which permission-gated action is waiting and
     * for which track. Codes 1, 2 and 3 are ringtone, notification and alarm. -1 means nothing is
     * pending, and every outcome of the permission flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * A single Toast is reused so that quick successive messages replace each other. showToast
     * creates it lazily.
     */
    private Toast toast = null;
    /**
     * Tints the play, pause, previous and next buttons, the title and both time labels, and the
     * shuffle and repeat indicators when they are active. applyToolbarColors overwrites it when an
     * accent can be resolved from the swatch or from the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators when they are off. applyToolbarColors sets it to the
     * accent blended with the toolbar theme, or to the accent itself when no theme is found.
     */
    private int inactiveColor = -536870913;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored as "StatusText". Several paths compare it with the no_track string to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected, while
     * bindRequested turns true as soon as bindService is called. Together they keep onStart and
     * playTrackAt from binding twice, and they let onStop unbind a connection that was requested
     * but has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only when the cache service connection arrives. onStart binds the cache service whenever
     * this flag is false.
     */
    private boolean cacheBound;
    /**
     * True when the track arrays must be expanded by the playlist manager. In that case the
     * playlist arrives asynchronously, onStop saves it, and onRestart re-syncs it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch, meaning no saved state and not opened from the notification.
     * The first auto-play, which starts track 0, consumes it either in refreshList or on service
     * connection, whichever finds both the playlist and the service first.
     */
    private boolean startupPending;
    private boolean retainingConfig;
    /**
     * Each of the first four flags gates one context menu entry in onCreateTrackMenu and its
     * handling in onContextItemSelected. shareActionEnabled gates the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the refresh progress should show but the refresh menu item did not exist yet.
     * onCreateOptionsMenu then expands the item. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * A stream URI compared in isDifferentFromLastHtml. When a live stream's URI equals it, the
     * HTML fetch is skipped and the info dialog opens with no metadata. The value is carried
     * across recreation in the state bundle.
     */
    volatile String lastBadHtml;
    /**
     * Taken from the binder in serviceConnection and set to null only in onDestroy. Every use
     * checks it for null, because it is unset until the first connection.
     */
    private AudioService playerService;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null only while registered with broadcastManager. onStart
     * creates and registers them, and onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process. The receivers above are registered only
     * here, not with the system.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager loads or
     * expands a playlist, and by the service's own instance when the service already holds the
     * same playlist.
     */
    private Playlist playlist;
    private PendingRequest cacheRequest;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its loop checks
     * isCancelled on every item.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track info dialog (id 2) is open. It is saved across recreation. onCreate
     * uses it to pass a maximum age of 0 instead of one day when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is non-null from the menu choice until the fetch
     * result, so it also marks that progress dialog 3 is logically open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These six strings are what dialog 2 displays. They are saved and restored with the instance
     * state, so the dialog can be re-prepared after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's ScrollView. It is captured on save and
     * re-applied after layout in onPrepareDialog. New info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Flips on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The track-info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, by
     * refreshList or by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Non-null only while the options menu keeps the refresh item. showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the shared static checker under the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control panel colour unchanged. The accent is applied either way,
     * because applyToolbarColors treats -1 as "resolve from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int desiredToolbarColor, int newAccentColor) {
        if(desiredToolbarColor != -1) {
            this.toolbarColor = desiredToolbarColor;
            LinearLayout controlPanel = (LinearLayout) this.findViewById(R.id.music_controls);
            if(controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(newAccentColor);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored. Any other index goes
     * to playTrackAt, which does the selection and playback.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }

        this.playTrackAt(trackIndex);
        getEventAction();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Lower-casing "Audio" gives "audio", so the result is the fixed string "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Steps run in this order: toolbar, control bar inflation, button wiring, list setup,
     * restoring saved state, choosing where the playlist comes from, volume stream, ads, then
     * colours. The button lookups must follow the stub inflation, because the buttons exist only
     * in the inflated layout.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio427345_activity_title);
        // The control bar starts as a ViewStub that is filled with the music_controls layout. If
        // findViewById returns null, the stub step is skipped and the later button lookups simply
        // find nothing.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already hold views, so they are looked up only when null.
        // updatePlayPauseButtons relies on the same lazy caching.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in many later methods, so the
        // audio_main layout must contain R.id.recycler. setHasFixedSize tells RecyclerView that
        // content changes do not resize the view itself.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameKey == -1) {
            this.appNameKey = AppNameResolver.resolve(this);
        }

        boolean trackInfoRequested;
        // The keys read here mirror those written in onSaveInstanceState, and a renamed key on one
        // side silently loses that value. trackInfoRequested becomes true when the dialog was
        // showing or when a fetch was still pending.
        if(bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is pushed back into the title view at once, before any
            // service connection can update it.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        // A missing intent leaves autoPlayTrack at -1 and counts as not coming from the
        // notification.
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Worked cases: a launch from the launcher has a null bundle and fromNotification false,
        // so the flag is true. Recreation after rotation has a bundle, so it is false. Opening
        // from the notification is false as well.
        this.startupPending = bundle == null && !fromNotification;
        // If the playlist manager is already loading or expanding, no new request is made here.
        // The activity waits for that job's broadcast instead.
        if(!Audio427345_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427345_track_types, R.array.Audio427345_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is 86,400,000 ms, which is 24 hours. It drops to 0 when the info
                // dialog is showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, so refreshList can show it at once without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio427345/playlist_3";
                Playlist.PlaylistExpander loaded = expander.withTracks(this, R.array.Audio427345_track_files,
                        R.array.Audio427345_track_titles, R.array.Audio427345_track_descriptions,
                        R.array.Audio427345_track_types);
                // The built playlist starts with the saved shuffle and repeat choices and this
                // activity's class name.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // With a bundle, the restored expandable and refresh flags stand. Without one, both
            // are recomputed from the resource arrays.
            if(bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio427345_track_types,
                        R.array.Audio427345_track_files);
            }

            // If the menu is not created yet, showRefreshAction only sets progressActive, and
            // onCreateOptionsMenu expands the item later.
            if(Audio427345_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys change the music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are loaded into the content ad container. onDelayedAdLoad repeats this call.
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent from the toolbar theme, because no swatch
        // has arrived yet.
        this.applyToolbarColors(-1);
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses for the system write-settings
     * screen. The result code is not consulted. Instead the permission is read again, and if
     * granted, a pending request moves on to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control button dispatches on its view id. Actions that need playback go to the service
     * as intents whose action names come from the service and whose component is the service's
     * class.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            Intent intent;
            int id = view.getId();
            if(id == R.id.play) {
                // Play first gives the service this playlist and resets its error counter. It then
                // starts the play action at the playlist's current index, or at 0 when there is no
                // playlist.
                if(this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.errorCount = 0;
                    intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local selection moves back, and the list is redrawn to
                // show it.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Mirrors previous: either the service advances, or the local selection advances
                // as a manual step and the list is redrawn.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // shows a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
            }

        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id encodes the track index, which onContextItemSelected reads back. A null playlist
     * or an invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.isNotCellularPhone()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * TelephonyManager.PHONE_TYPE_NONE. The ringtone entry and the ringtone type TYPE_RINGTONE
     * depend on this result.
     */
    private boolean isNotCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier releases are treated as
     * allowed, and the storage step follows directly.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is reported as not mounted and setRingtone
     * refuses.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and TYPE_RINGTONE only where the method above returns true. Each failure
     * shows its own toast instead of starting SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Because the item has passed every check above, the service receives it together with the
        // playlist folder and the sound type. Its outcome comes back as a RINGTONE_SET or ERROR
        // local broadcast, both registered in onStart.
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // getSoundTypeName inserts the sound type's label, for example the alarm
                        // label, into the refusal message.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.isNotCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The request is stored before anything else, because the dialog callbacks and
     * onRequestPermissionsResult read it later. Without the storage permission, either a rationale
     * dialog comes first or the system prompt is shown directly. With it, the action runs at once
     * and the pending state is cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Without the storage permission, access must be requested first.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every path except the positive button clears the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio427345.this.pendingRequestCode = -1;
                                Audio427345.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used as the request code, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio427345.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427345.this.pendingRequestCode);
                                return;
                            default:
                                Audio427345.this.pendingRequestCode = -1;
                                Audio427345.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio427345.this.pendingRequestCode = -1;
                        Audio427345.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code is the menu group id (1 to 3), and the result handler switches
                // on it.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 are the context menu group ids. They map to the ringtone
            // types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch(requestCode) {
                case 1:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after the direct path as well, so a later settings return finds nothing
            // pending.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * A positive answer opens the system screen for this package's write-settings permission.
     * onActivityResult receives code 50 and continues with the storage step. The pending fields
     * live only in memory and are not part of onSaveInstanceState.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio427345.this.pendingRequestCode = -1;
                        Audio427345.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                        Audio427345.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio427345.this.pendingRequestCode = -1;
                        Audio427345.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio427345.this.pendingRequestCode = -1;
                Audio427345.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or a
     * tap outside the dialog goes to the cancel listener, which clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private String getSoundTypeName(int soundType) {
        int stringId;
        // Only the three RingtoneManager types are valid. Type 3 and any other value throw
        // IllegalArgumentException.
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults may be empty when the request was interrupted. The pending request is
        // cleared afterwards whatever the outcome.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingItemIndex, stored when the request was made,
                    // because the permission result carries only the request code.
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id selects the action, as set up
        // in onCreateTrackMenu. An id of -1 is left to the superclass.
        int itemIndex = item.getItemId();
        if(itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one pattern. When settings are writable,
                // the flow goes straight to the storage step. Otherwise it asks for write-settings
                // access first, and onActivityResult resumes the storage step afterwards.
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                // The text is offered through any app that handles ACTION_SEND with text/plain. A
                // missing playlist or item shows an error toast instead, and no activity is
                // started.
                if(this.shareMenuEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if(audioItem != null) {
                            String customMessage = this.getNowPlayingText(audioItem);
                            if(customMessage.length() == 0) {
                                customMessage = this.getString(R.string.listening_to, new Object[]{AppNameResolver.resolve(this, this.appNameKey)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", customMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                // Only the item is stored and progress dialog 3 is shown. onPrepareDialog(3)
                // starts the fetch that matches the item's kind.
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemIndex);
                    if(infoItem != null) {
                        this.pendingTrackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and asks for playback when the download
            // finishes. The play intent carries the track index, player type 0, the playlist id,
            // the manager's action prefix, the title, and a PendingIntent that reloads the
            // playlist from its JSON file.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemIndex);
                    if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With equal codes and equal intents, the platform would hand back one
                        // shared PendingIntent instead of a separate one.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio427345_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio427345_PlaylistManager.createLoadIntent(this, "Audio427345_playlist.json");
                        // The inner PendingIntent also gets its own RequestCodes.next() code, so
                        // it stays distinct from the outer play intent.
                        playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);
                        if(pi != null) {
                            // With the cache service bound, the call goes straight to it.
                            // Otherwise the same download is requested by starting the service
                            // with the DOWNLOAD action and the autoplay extras.
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT", pi);
                                this.startService(cacheIntent);
                            }
                            getEventAction();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues or starts a download without autoplay, again directly when the cache service
            // is bound and through a DOWNLOAD intent otherwise.
            case 12:
                if(this.playlist != null) {
                    AudioItem queuedItem = this.playlist.getItem(itemIndex);
                    if(queuedItem != null && queuedItem.isCacheable() && !queuedItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.downloadNow(queuedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", queuedItem.uri);
                            downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one, nothing is sent.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemIndex);
                    if(cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemIndex);
                getEventAction();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the service's current track in this
            // same playlist. Auto-resume is turned off first.
            case 16:
                if(this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.playerService.errorCount = 0;
                    this.playerService.setAutoResume(false);
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
                break;
            case 17:
                if(this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.playerService.errorCount = 0;
                    this.playerService.setAutoResume(false);
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                break;
            // For the current track, playback seeks to 0 and the cached size is reset. For any
            // other track, only the size is reset, and only when the cache service is bound. The
            // list is redrawn only if one of these happened.
            case 18:
                if(this.playerService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.playerService.errorCount = 0;
                        this.playerService.setAutoResume(false);
                        this.playerService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached copy, directly or through a DELETE intent to the cache service.
            case 19:
                if(this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemIndex);
                    if(cacheItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteItem(cacheItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI", cacheItem.uri);
                            this.startService(deleteIntent);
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
     * The index is set on the playlist first, but the item is read from the adapter, so both must
     * show the same list. Without a connected service, only the selection changes. Otherwise
     * playback starts, titleView is dropped so setTrackTitle looks it up again, and the UI is
     * refreshed now or after binding.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

        if(currentItem != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.errorCount = 0;
            this.playerService.setAutoResume(false);
            Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.titleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                // The play intent doubles as the bind intent. onServiceConnected later refreshes
                // the UI and may run the auto-play logic.
                this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * The share action is pinned to the toolbar or removed, depending on shareActionEnabled. The
     * refresh item survives only while refreshNeeded is true, and a deferred progress request is
     * applied as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressActive) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Example: when called from onCreate before the menu exists, refreshMenuItem is null and
     * progressActive becomes true. onCreateOptionsMenu then calls this again, expands the item,
     * and sets progressActive to false.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }

        this.progressActive = startProgress;
    }

    /**
     * Always clears progressActive, so a menu created later does not show progress for a job that
     * has finished.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressActive = false;
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens. Any mode other than SEQUENTIAL checks "shuffle on", and any repeat mode not
     * listed checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenu != null) {
            SubMenu shuffleOptions = shuffleModeMenu.getSubMenu();
            if(shuffleOptions != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleOption = shuffleOptions.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu repeatOptions = repeatModeMenu.getSubMenu();
            if(repeatOptions != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                }

                MenuItem repeatOption = repeatOptions.findItem(repeatOptionId);
                if(repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position before expanding, so the list can return to it. The repeat
     * entries count as handled only when a playlist exists. The shuffle entries change the mode
     * but still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        String customMessage;
        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventAction();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's current title, skipping the no_track
            // placeholder, and appends the URI of a remote track. Without a track, it uses the
            // local current item. If still empty, it falls back to the app name.
            case R.id.share:
                customMessage = "";
                if(this.playerService != null && this.playerService.hasTrack()) {
                    String nowPlaying = this.playerService.getTrackTitle();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        customMessage = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(customMessage.length() > 0) {
                            customMessage = customMessage + " ";
                        }

                        customMessage = customMessage + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    customMessage = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                if(customMessage.length() == 0) {
                    customMessage = this.getString(R.string.listening_to, new Object[]{AppNameResolver.resolve(this, this.appNameKey)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", customMessage);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        if(handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the stream type, binds the player service with a START intent unless a bind is
     * already active or pending, binds the cache service, registers each receiver once, and then
     * draws the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.load(this);
        Intent startIntent;
        // bindRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            startIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // This runs before any connection callback, so it usually draws the idle state until
        // onServiceConnected refreshes it.
        this.updatePlaybackUi();
    }

    /**
     * Scroll position and playback state are saved every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. Then
     * the cache sync task is cancelled, both services are unbound, all receivers are removed, and
     * cached views and the refresh progress are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio427345_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding is also needed when only a request was made, because bindService registered
        // the connection even though no callback has arrived yet.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views forces fresh lookups after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * The fetch task is cancelled and the service reference dropped before super, so late
     * callbacks find nothing to update. The blinker is stopped so it does not keep running after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.playerService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is
     * captured only while the dialog is showing and its view exists, and the pending item is
     * written only when it is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, the manager's saved status decides the next step: EXPANDED starts
     * a new expansion, SAVED reloads the file if it is under 24 hours old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio427345_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Marks that this instance is being kept for a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the share text for one item from its title, album, artist, year and URI.
     */
    private String getNowPlayingText(AudioItem sourceItem) {
        String nowPlayingText = "";
        if(sourceItem != null) {
            String title = sourceItem.title;
            if(title != null && title.length() > 0) {
                String albumTitle = sourceItem.album;
                String artist = sourceItem.artist;
                String year = sourceItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)".
                // Without an album it gives "T (R, Y)"; with only a year, "T (Y)". The uri is then
                // appended after a space when isRemote is set.
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + albumTitle;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(sourceItem.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + sourceItem.uri;
                }

                nowPlayingText = title;
            } else {
                String uri = sourceItem.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = sourceItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file that restoreListPosition and saveListPosition use.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode defaults to OFF and returns null only when the preferences are missing, so in
     * practice the saved preference wins. The playlist and service fallbacks apply only in that
     * null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.playerService != null) {
                repeatMode = this.playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.playerService != null) {
                shuffleMode = this.playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint. SHUFFLE keeps whatever
     * drawable is set and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(indicatorButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both finishing with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(indicatorButton != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist, then the service's own playlist object, then the indicator. The
     * mode is then written with commit, which writes synchronously. The menu path passes null, so
     * it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String customMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The local list was just reshuffled above. The service's list is reshuffled only when
            // contentEquals reports that its order differs from the local list.
            boolean sameSet = this.playlist != null && servicePlaylist.contentEquals(this.playlist);
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sameSet) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(customMessage != null && customMessage.length() > 0) {
            this.showToast(customMessage);
        }

    }

    /**
     * The service is told through setRepeatMode, while the local playlist field is set directly.
     * The indicator and preference follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String customMessage) {
        if(this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(customMessage != null && customMessage.length() > 0) {
            this.showToast(customMessage);
        }

    }

    /**
     * Missing keys default to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Run after a service connection or a playlist swap, so both indicators reflect the resolved
     * modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Most playback UI depends on this. When the service plays some other playlist, the controls
     * here show the idle state and broadcasts are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    /**
     * Draws one of two states. When the service plays this playlist, the seek bar is enabled,
     * sized and positioned, the times and title are set, and a one-second progress refresh starts
     * while playing. Otherwise everything resets to "0:00" and no_track.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.playerService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                int currentTime;
                if(this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // Example: after onStop cleared titleView, the next call sets the service's
                    // title even if statusText holds a real title. With a cached view and a real
                    // status, the title is left alone.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.playerService.getTrackTitle());
                    }

                    currentTime = this.playerService.getPosition();
                    String positionText;
                    // A position of -1 shows as progress 0 and "0:00". A real value of 65000 ms is
                    // passed to TimeFormatter.format.
                    if(currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        positionText = TimeFormatter.format(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTime(positionText);
                    currentTime = this.playerService.getDuration();
                    String durationText;
                    if(currentTime != -1) {
                        durationText = TimeFormatter.format(currentTime);
                    } else {
                        durationText = "0:00";
                    }

                    this.setTotalTime(durationText);
                    if(this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only changes made by the user act. The service seeks only when it plays this
                // playlist, but the time label always follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio427345.this.playerService != null) {
                            if(Audio427345.this.isPlayingCurrentPlaylist()) {
                                Audio427345.this.playerService.seekTo(progress);
                            }

                            Audio427345.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.playerService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // startBlinking stops the blinker and leaves the time label visible, so the idle
                // state does not flash.
                this.startBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * These view fields are looked up lazily on first use. titleView is reset to null in
     * playTrackAt and onStop to force a new lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTime(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * statusText is recorded even when no title view exists yet, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if(this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the time label.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The binder is expected to be a ServiceBinder whose reference yields the cache service. On
     * connect, the shared cache file is selected, this screen's own cache file is merged in, and a
     * sync task reconciles the cache with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio427345_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio427345.this;
            cacheTask.execute();
        }

        // Only the flag and request are cleared. cacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent starts,
     * so the save sees this exact instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.action.SAVE", null, this, Audio427345_PlaylistManager.class);
        saveIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427345_playlist.json");
        Audio427345_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. For NOT_LOADED,
     * PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.action.LOAD", null, this, Audio427345_PlaylistManager.class);
        loadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427345_playlist.json");
        loadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Reads this activity's own preferences file. With no saved value, it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. The playback state name and current index are saved next to the position.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    // Keeps the service's current track selected when a freshly loaded playlist replaces the service's one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist from both the local and the new one, the
        // method returns without replacing it. Otherwise the new playlist gets the service's
        // current track and state, and then becomes the service's playlist. A service with no
        // playlist simply takes the new one.
        if(this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.reset();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's playlist has index 3, but its item no longer matches
                    // the playing item. The new list is searched first for the item itself and
                    // then for its URI, and an index of -1 leaves the new list's selection
                    // unchanged.
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.playerService.getState();
            }

            this.playerService.setPlaylist(newPlaylist);
            this.playerService.errorCount = 0;
        }
    }

    /**
     * The adapter is created on first use, with the activity as all three listeners, and later
     * only has its playlist swapped. After the scroll position is restored, the one-time auto-play
     * runs if the service is connected. Otherwise serviceConnection does it later.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio427345));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.playerService != null) {
            boolean samePlaylist;
            if(this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                // && binds tighter than ||. Example: stopped gives true. Paused on another
                // playlist gives true. Paused on this playlist or playing gives false, so a
                // running session is not interrupted.
                if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Returning here keeps startupPending false. Once auto-play is consumed, later
                // refreshes never start playback.
                if(!this.startupPending) {
                    return;
                }

                samePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.startupPending = false;
        }

    }

    /**
     * Builds a template playlist with path, source, modes and class name, and hands it over
     * through the static slot. The intent names the four resource arrays and the JSON file and
     * asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The application context is the intent's context, instead of the activity used by
        // loadPlaylist and savePlaylist.
        Intent expandIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio427345_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio427345/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio427345_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427345_track_files);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427345_track_titles);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427345_track_descriptions);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427345_track_types);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", "Audio427345_playlist.json");
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The accent comes from the argument, or from the toolbar theme when the argument is -1. If
     * neither gives one, the previous accent stays. The inactive colour is the theme blended with
     * the accent, or the accent alone without a theme, and both are then applied to every control
     * found.
     */
    private void applyToolbarColors(int newAccentColor) {
        if(newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                newAccentColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.accentColor = newAccentColor;
            }
        } else {
            this.accentColor = newAccentColor;
        }

        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) this.findViewById(R.id.pause);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.accentColor);
        }

    }

    /**
     * Does nothing until the time view has been looked up. After that it stops the blinker and
     * forces the label visible, ending any blink.
     */
    private void startBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Used when playback is paused, so the current time flashes.
     */
    private void blinkCurrentTime() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs a bound cache service, a non-empty path and a file that exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Runs in the background and reconciles each playlist item's cache record with its file on
     * disk, the network and the player state. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case. It reads the activity's fields directly
     * from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio427345 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean cacheChanged = false;
            if(currentPlaylist != null && this.activity.cacheService != null) {
                // Wi-Fi and connectivity are read once per run, so every item in this pass sees
                // the same values.
                boolean onWifi = NetworkUtils.isWifi();
                boolean connected = NetworkUtils.isConnected();
                int size;
                if(this.activity.playerService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.playerService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no row, so
                    // no row is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    size = this.activity.playlist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if(this.activity.cacheService.isAvailable(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if(item.hasFile) {
                                    // A downloaded flag is cleared when not on Wi-Fi or when
                                    // the file is gone. A DOWNLOADED status without the flag is
                                    // confirmed if the file exists and reset to NONE if it does
                                    // not.
                                    if(!(onWifi && this.activity.isCachedFileAvailable(item.filePath))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if(item.status == CacheItem.Status.DOWNLOADED) {
                                    if(onWifi && this.activity.isCachedFileAvailable(item.filePath)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                // Queued items start downloading only while a connection exists.
                                // Rows marked as playing or streaming that are not the service's
                                // current track are reset to STOPPED.
                                CacheItem.Status status = item.status;
                                if(connected && status == CacheItem.Status.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadNow(audioItem.uri);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if(isCurrentPlaylist && isCurrent) {
                                if(this.activity.playerService.isPlaying()) {
                                    if(this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if(this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file and downloaded-flag checks run, and no play
                    // status is touched.
                    size = this.activity.playlist.size();

                    for(int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.hasFile) {
                                    if(!(onWifi && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(onWifi && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn after cancellation or when no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if(!this.isCancelled() && cacheChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Turns the playlist manager's broadcasts into playlist swaps, expansion fallbacks and
     * refresh-progress updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean assignToService;

            if("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old local
                // list. Example: no service gives false. A service with no playlist gives true. A
                // service holding the same playlist gives true. A service on another playlist
                // gives false.
                assignToService = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));

                // The saved modes are applied to the loaded list, overriding whatever modes the
                // file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio427345_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if(assignToService) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    // A paused session on this playlist starts the blinking time label again.
                    if(playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is started here, because the
                // expand request already asked for one. The refresh progress is hidden even when
                // no playlist came back.
                assignToService = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio427345_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(assignToService) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.lorlero.RuakRuakPikatanmp3.Audio427345.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING has an effect, which is hiding the refresh
                // progress.
                String statusName = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's session does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState, and valueOf throws for
                // any other text.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button shows, blinking stops, and progress
                    // returns to zero.
                    case Preparing:
                        if(playerService != null) {
                            setTrackTitle(playerService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // On stop, a real title is cleared to empty, while the no_track placeholder is
                    // kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if(statusText != null && !statusText.equals(Audio427345.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh sets the duration and position and schedules progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so each row can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // a real title is showing becomes blank, as in the Stopped case.
                String nowPlayingText = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * On connect, the UI is drawn, and the service's playlist instance is adopted when it is the
     * same playlist, so both share one object. The service is given the local playlist only when
     * its own is missing or empty. Then the one-time auto-play runs and the indicators are
     * updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if(playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            if(playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is pointed at the shared instance, so row highlights follow the
                    // service's index changes.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.errorCount = 0;
                        playerService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.errorCount = 0;
                    playerService.setAutoResume(false);
                }

                // AutoPlayTrack wins over the startup auto-play. Both flags are cleared so that a
                // later reconnect in onStart does not start playback again. As in refreshList,
                // playback starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = playerService.isStopped() || playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist());
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupPending = false;
                } else if(startupPending) {
                    if(canAutoPlay) {
                        playTrackAt(0);
                    }
                    startupPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It does nothing until
     * the label has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                int visibility;
                if(blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * While playing, it reschedules itself every 1000 ms to move the seek bar and time label. It
     * stops rescheduling once the service is no longer playing or the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(playerService != null) {
                if(seekBar != null) {
                    int currentTime = playerService.getPosition();
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if(playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Used for live streams. Without metadata, only the title and description are shown. With
     * metadata, the stream name is added under the title, and a five-line block holds the status,
     * listeners, peak, maximum and bitrate. Artist, album and year are always blank here.
     */
    private void setTrackInfo(AudioItem item, LoadResult metadata) {
        String shoutcastText;
        if(metadata != null && metadata != LoadResult.none()) {
            String delim = System.getProperty("line.separator");
            // For a stream with a song title, the title reads the item title, a blank line, then
            // the song title. An online value of 0 is shown as offline.
            this.trackInfoTitle = metadata.getStreamName().length() > 0 ? item.title + delim + delim + metadata.getStreamName() : item.title;
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                    + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + delim
                    + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + delim
                    + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + delim
                    + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog swap is posted to the handler.
     * The task and pending item are cleared at once, so a later cancel or state save does not see
     * a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3, the progress dialog, is removed before dialog 2 opens with the new
                    // fields.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }

    }

    /**
     * A null URI returns false, so such a stream never triggers an HTML fetch.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView, and both OK and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with no running task just closes the progress dialog and
                        // leaves the pending item in place.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the dialog always shows the current fields. For dialog 2, each
     * section appears with its heading and divider only when its text is non-empty. For dialog 3,
     * the fetch that matches the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String titleText;
                    // An empty title falls back to the track_has_no_title text.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleText);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restores the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return happens only when the description is shown, which is
                        // the only case where the scroll position is restored.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams get an HTML fetch unless the URI equals lastBadHtml. Assets are read
            // from the app's assets, and other items are read as streams. With no pending item,
            // the progress dialog is removed again.
            final AudioItem item = this.pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onLoaded(LoadResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A URI that equals lastBadHtml opens the dialog at once with no stream
                    // metadata.
                    this.showTrackInfo(item, LoadResult.none());
                    return;
                }

                this.pendingTrackInfoItem = item;
                // Runs when metadata arrives, or arrives as null. It closes the progress dialog
                // and fills artist, album and year from the metadata, or leaves them blank when it
                // is null.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null or
                        // empty folder gives "a.mp3".
                        String url = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, LoadResult.none());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // The removal is posted, so it runs after showDialog has finished preparing this
            // dialog.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }
}
