/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * for playback and a bound AudioCacheService for downloads, and mirrors their state in the seek
 * bar, time labels, title and mode icons. The playlist is either built on the spot from
 * string-array resources or obtained from a playlist-manager service that loads, expands and saves
 * it and answers through local broadcasts caught by PlaylistManagerReceiver. Both services are
 * bound in onStart and unbound in onStop, together with the three local receivers, so
 * broadcast-driven updates arrive only between those two calls. Per-track context actions set
 * ringtone, notification or alarm sounds through a write-settings and storage-permission chain,
 * share text, fetch metadata into dialogs, and manage cached downloads.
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

/**
 * Acts as its own click listener for the control buttons, and as the track-selection and
 * track-menu listener of the TrackListAdapter that refreshList creates.
 */
public class Audio427340
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener
{

    //--------------------
    // Private static
    //--------------------

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();



    //--------------------
    // Private non-static
    //--------------------



    int appNameKey = -1;
    /**
     * Delivers and receives the app-local broadcasts of the audio service, ringtone service and
     * playlist manager; it is set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /** sound type and track index of an operation waiting for a permission */
    private int pendingSoundType = -1;
    /**
     * Both stay -1 while nothing is waiting; the deny, cancel and completion paths reset them to
     * -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showMessage, which replaces the text of this one Toast instead of creating a new
     * one per message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and the title and time labels; applyColors
     * replaces this starting value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyColors derives it from
     * primaryColor and the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for the audio service and cleared only in onStop, so onStart
     * and playTrack do not bind a second time while a connection is pending or open.
     */
    private boolean serviceBinding = false;
    /**
     * Together with the three flags below, decides which entries onCreateTrackMenu adds and which
     * groups onContextItemSelected acts on; all of them start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Keeps the share item in the options menu as an always-visible action; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the blinker runnable applies next to the current-time label; flipped on each
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task listeners open and remove dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * refreshList or onServiceConnected, whichever first runs with both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Background color for the music-controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    private AudioService audioService; // is bound if serviceBound is true
    private AudioCacheService cacheService; // is bound if cacheBound is true
    /**
     * Set in cacheConnection and cleared on disconnect or in onStop; it guards the cache bind in
     * onStart.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers only null
     * ones, and onStop unregisters and nulls them, which keeps registration and unregistration
     * paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A fresh task is started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Scroll offset of the description in the track-info dialog, saved across recreation and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed dialog 2; fillTrackInfo or the TrackInfoTask listener fills
     * them, onSaveInstanceState writes them and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Track whose metadata dialog 3 is fetching; non-null also makes onCreate pass a max age of 0
     * to loadPlaylist.
     */
    AudioItem gettingTrackItem;
    /**
     * URI of the last live stream whose HTML fetch returned no result; isNewHtml compares against
     * it so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Metadata task in flight; the progress dialog's cancel and onDestroy cancel it, and result
     * handling clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources need the playlist manager to build the list; the list is then
     * loaded, expanded and saved through that service rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Requests start-of-list playback on a fresh launch that does not come from the notification;
     * cleared once playback has been tried.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as progress while a playlist expands; null when
     * the menu lacks it or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation request made before refreshItem existed so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * List this screen shows; onServiceConnected may swap in the service's instance of the same
     * playlist, and PlaylistManagerReceiver swaps in the manager's current one.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingRequest pendingRequest;

    // UI
    private SeekBar seekBar;
    /**
     * The view fields here are looked up lazily and cached; onStop nulls titleView and seekBar so
     * the next update finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even while no title view exists; saved and restored
     * so the title survives recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ties the bound AudioService to this screen: it reconciles playlists, refreshes controls, and
     * runs any autoplay that refreshList could not start because the service was not bound yet.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The code below allows for a null service coming out of the binder's reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Sets seek bar, times, title and play buttons for the newly bound service.
            updateControls();
            // A paused session on this screen's playlist starts the blinking time label at once
            // instead of waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistActive()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service already holds this same playlist, so its instance is
                // adopted; it holds no or an empty playlist, so this one is handed over; or it
                // holds a different playlist, which is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is absent until refreshList first runs; refreshList then
                        // reads the adopted playlist from the field.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track named by the launching intent wins over start-of-list autoplay. Both
                // flags are cleared so refreshList does not play again. As there, playback starts
                // only when the service is stopped, or paused on a different playlist.
                boolean autoPlayAllowed = audioService.isStopped() ||
                    audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; while the service is playing anything, nothing starts, but the request is
                // still dropped.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are refreshed last, after the playlist may have been
            // swapped.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService is left set, so later calls still reach the last service instance until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache data files and starts a CacheSyncTask against the current
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before this screen's own cache file is merged
            // in.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio427340_cache.dat");
            // A new task is needed on every connect because an AsyncTask instance can be executed
            // only once; onStop cancelled the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio427340.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Toggles the current time view to show that playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Applies blinkOn and then flips it, so successive ticks alternate visible and invisible;
        // does nothing until currentTimeView has been looked up.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        // Reposts itself every 1000 ms only while the service reports playing, so it ends on its
        // own after pause or stop; a position of -1 shows 0:00.
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // ----------------------------------------------------------------------------------------------------------------
    // Interface: TrackListAdapter.OnTrackMenuListener
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * onCreateTrackMenu
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex)
    {
        // A missing playlist or an invalid index leaves the menu without header or entries.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Entries carry the action in their group id and the track index in their item id, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {

            contextMenu.setHeaderTitle(trackItem.title);

            contextMenu.add(
                6,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_track_info);

        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony device; isPhoneDevice treats a missing
        // TelephonyManager as one.
        if (allowRingtone && isPhoneDevice()) {
            contextMenu.add(
                1,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            contextMenu.add(
                2,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            contextMenu.add(
                3,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            contextMenu.add(
                4,
                trackIndex,
                Menu.NONE,
                R.string.audio_context_menu_share);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Interface: TrackListAdapter.OnTrackSelectedListener
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * onTrackSelected
     *
     * Called by TrackListAdapter when a track is selected
     *
     * @param trackIndex The index of the track in the playlist
     */
    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // Negative indexes are ignored before the playlist cursor or the service is touched.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        eventName();
        getActivityTitleForAnalytics();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // PROTECTED METHODS OVERRIDING BASE CLASS: AndromoActivity
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * getActivityTitleForAnalytics()
     *
     * @return String to be used for sending analytics data
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio427340_activity_title);
    }

    /**
     * getActivityTypeForAnalytics()
     *
     * @return String to be used for sending analytics data for the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * getParentClassNamesArray
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * isDetailActivity
     * @return false, this is not a details activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * isParentReachable
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the key material.
        return activityChecker.isReachable(this, "material");
    }

    /**
     * isToolbarEnabled
     * @return true, the activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // ================================================================================================================
    // ACTIVITY HOOKS
    // ================================================================================================================

    /**
     * onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now held, the stored sound request continues to the
        // storage-permission step; otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The base class sees every result, request 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * onClick for the music control buttons
     */
    @Override
    public void onClick(View view)
    {
        // Routes control buttons by view id; play, pause and stop do nothing until the service is
        // bound.
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play track
            audioService.setPlaylist(playlist);
            // Play hands this screen's playlist to the service, then asks it through a
            // start-service intent to play the playlist's current index, or 0 without a playlist.
            audioService.errorCount = 0;

            // The intent uses the bound service's own action and class, so startService delivers
            // it to that running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            startService(intent);

            eventName();
            getActivityTitleForAnalytics();
            return;

        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Pause track
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;

        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }

            // Stop track
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;

        } else if (viewId == R.id.prev) {
            // When the service is on this playlist, the service steps back; otherwise only the
            // local playlist cursor moves and the list redraws to show the new current row.
            if (isCurrentPlaylistActive()) {

                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;

        } else if (viewId == R.id.next) {
            // Same split as prev: the service advances when it owns this playlist, otherwise the
            // local cursor advances as a manual step.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on and is
            // turned off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for each new
            // mode.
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
            return;
        }
    }

    /**
     * onContextItemSelected
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index and the group id the action, as set by onCreateTrackMenu
        // and the track menu; an id of -1 or an unknown group goes to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int index = itemId;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one path: without write-settings permission the settings
                // screen is requested first, with it the storage-permission step follows. The
                // group number travels on as the sound type and later as the permission request
                // code.
                case 1: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    } else {
                        // With ringtones disallowed this returns true at once; groups 2 and 3
                        // instead break and reach the same true result.
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares a text/plain description of the chosen track; an empty description
                    // falls back to the listening-to text with the app name.
                    if (allowShare) {
                        Intent intent = null;
                        String fullTrackDescription;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                fullTrackDescription = describeTrack(trackItem);
                                if (fullTrackDescription.length() == 0) {
                                    String appName;
                                    appName = AppNameResolver.resolve(this, appNameKey);
                                    fullTrackDescription = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, fullTrackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The send activity starts only when an item was found; the toasts above
                        // cover the other cases.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Records the track and opens progress dialog 3; onPrepareDialog then
                            // starts the metadata fetch and later replaces it with dialog 2.
                            gettingTrackItem = trackItem;
                            showDialog(3);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only cacheable tracks that are not live streams can be downloaded.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Separate request codes keep the play and playlist-load
                            // PendingIntents distinct from each other and from earlier ones, so
                            // the system does not treat them as the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            // The play intent carries what the audio service needs to start this
                            // track after the download on its own: index, player type, playlist
                            // id, manager prefix, title, and a PendingIntent that reloads this
                            // screen's saved playlist file.
                            Intent playIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427340_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio427340_PlaylistManager.createLoadIntent(this,
                                "Audio427340_playlist.json");
                            playIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent starts the cache service with the same URI,
                                // autoplay flag and play intent.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                        trackItem.uri);
                                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                // Leaving here skips the error toast, which appears only when no
                                // play PendingIntent was obtained.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Download without playback: through the bound service at once, or by
                            // starting the cache service with autoplay false when it is not bound.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                    "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                    trackItem.uri);
                                downloadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadNow(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                case 15: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause acts only on the track the service is currently playing from this
                    // playlist; a row for any other track does nothing.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the service's current track, playback seeks to 0 and, with the cache
                        // service bound, its stored size is reset; for any other track only the
                        // stored size is reset, and only with the cache service bound. The list
                        // redraws only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(
                                    "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                    trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its action was skipped.
        return true;
    }

    /**
     * onCreate
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order: build the controls and the list, restore saved state, read launch extras, obtain
        // the playlist from the manager or from resources, then set the audio stream, ad, rotation
        // and colors.
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        // Set toolbar title
        setToolbarTitle(R.string.Audio427340_activity_title);

        // Inflate music controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is optional; when inflation yields no view the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayButtons; the other buttons are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes in row count do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // appName
        if (appNameKey == -1) {
            // Resolved once per instance; -1 marks it as unresolved.
            appNameKey = AppNameResolver.resolve(this);
        }


        // savedInstanceState
        boolean gettingTrackInfo = false;
        // On recreation, track-info state, status text and refresh state come back under the keys
        // written by onSaveInstanceState, so the two sets of keys must stay identical.
        if (savedInstanceState != null) {

            // Update track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch target counts as a track-info request in progress for the max-age
            // choice below.
            gettingTrackInfo = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title before the service reconnects and updates the controls.
                setTrackTitle(statusText);
            }

            // savedInstanceState
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Save auto play track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification must not start playback from the top; it blocks
            // start-of-list autoplay below, as does any recreation with saved state.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        // Autoplay
        autoPlayPending =
            savedInstanceState == null &&  ! fromNotification;


        // Load/expand playlist data
        if (Audio427340_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy this screen only waits for its broadcast. On a fresh
            // launch it recomputes whether the list is expandable; after recreation the saved
            // flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio427340_track_types,
                    R.array.Audio427340_track_files);
            }
            if (Audio427340_PlaylistManager.isExpanding(this)) {
                // Shows progress for an expansion already running, for example one started before
                // the activity was recreated.
                startRefreshAnimation();
            }
        } else {
            // Manager idle: expandable lists are loaded from the saved file, otherwise the static
            // list is built here and shown at once.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio427340_track_types,
                R.array.Audio427340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; the age becomes 0 when a track-info dialog was showing
                // or being fetched before recreation.
                long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Load static playlist
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The static list comes from four parallel string-array resources; shuffle and
                // repeat come from getShuffleMode and getRepeatMode, which read saved preferences
                // first.
                pe.path = "Audio427340/playlist_0";
                Playlist.PlaylistExpander withTracks = pe.withTracks(
                        this,
                        R.array.Audio427340_track_files,
                        R.array.Audio427340_track_titles,
                        R.array.Audio427340_track_descriptions,
                        R.array.Audio427340_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                // Shows the list and runs autoplay if the service is already bound; otherwise
                // onServiceConnected does that later.
                refreshList();
            }
        }


        // Set volume keys for audio channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the ad into the same layout again.
        AdHelper.load(this, layout);


        // Get the default display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the colors from the toolbar theme; onToolbarSwatchReady may
        // call it again with real colors.
        applyColors(-1);
    }

    /**
     * onCreateDialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while
        // metadata loads; any other id goes to the base class.
        Dialog dialog = null;
        LayoutInflater inflater;
        switch (id) {
            case 2: {
                inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the inflated views.
                this.trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Closing by OK or by cancel clears the flag, so onPrepareDialog and
                            // onSaveInstanceState no longer treat the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress cancels the fetch and clears its target;
                        // removeDialog drops the managed dialog so the next showDialog(3) creates
                        // a fresh one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is promoted to an always-shown action with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // Refresh stays only while needRefreshAction holds; keeping the item lets a deferred
        // refresh animation start now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy()
    {
        // Cancels a metadata fetch still in flight and drops the references to its track and to
        // the service before the activity goes; the blinker stops too.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        this.blinker.stop();

        super.onDestroy();
    }

    /**
     * onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handled decides whether the base class also receives the item.
        boolean handled = false;
        int itemId = menuItem.getItemId();

        String fullTrackDescription;
        Intent intent;
        switch (itemId) {
            case R.id.goto_current_track:
                // This item always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent only when the service is bound, yet the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items act and count as handled only when a playlist exists; without one the
            // mode stays unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first because the expanded list arrives through
            // refreshList, which restores that saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text preference: the service's current title, unless it equals the
                // no-track text, followed by a space and the URI of a remote item; else the
                // playlist's current track; else the listening-to text with the app name. Example:
                // title Song with remote URI u gives the listening-to text for Song, a space, then
                // u.
                fullTrackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (! trackTitle.equals(noTrackText)) {
                            fullTrackDescription = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (fullTrackDescription.length() > 0) {
                            fullTrackDescription += " ";
                        }
                        fullTrackDescription += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    fullTrackDescription = describeTrack(item);
                }
                if (fullTrackDescription.length() == 0) {
                    String appName;
                    appName = AppNameResolver.resolve(this, appNameKey);
                    fullTrackDescription = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, fullTrackDescription);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * onPause
     */
    @Override
    public void onPause()
    {
        // Each pause saves scroll position, current track and playback state to this activity's
        // own preferences.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a managed dialog is shown: for dialog 2 it fills the info views, for
        // dialog 3 it starts the metadata fetch, so each showDialog(3) starts one fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is not meant to be showing or its layout was never inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A missing title falls back to the no-title string rather than hiding the
                    // row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Each field below is shown together with its heading and divider only when
                // non-empty; otherwise all three views are hidden.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

            }
        } else if (id == 3) {
            // Dialog 3: live streams get an HTML status fetch, other tracks a metadata read from
            // an asset file descriptor or a stream URI; results and the asset error path all end
            // by removing dialog 3 and opening dialog 2.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose last fetch came back empty is not fetched again; the dialog
                    // shows only the item's title and description.
                    if (isNewHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        HtmlFetchTask.Listener taskListener = new HtmlFetchTask.Listener()
                        {
                            @Override
                            public void onLoaded(LoadResult result)
                            {
                                // A null or empty result marks this URI as bad, so the next
                                // request for it skips the fetch.
                                if (result == null || result == LoadResult.none()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, result);
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(taskListener);
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, LoadResult.none());
                    }
                } else {
                    this.gettingTrackItem = trackItem;
                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                      final String year)
                        {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            // The field and dialog updates are posted to the handler, which runs
                            // them on the main thread.
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // An empty fetched title falls back to the playlist title;
                                        // the stream-status text is cleared and the description
                                        // comes from the playlist item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path, prefixed with the playlist folder when it is set.
                    // Example: folder music and uri a.mp3 give music/a.mp3.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = trackItem.uri;
                            String folderPath = this.playlist != null ? this.playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }
                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed; the catch shows dialog 2 with the playlist data
                            // only.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                // Show what is known about the track without its metadata
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any track that is not an asset is read through its URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no target track the progress dialog is only removed.
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * onPrepareOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the current shuffle mode; SEQUENTIAL maps to the off entry
        // and any other mode to the on entry.
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onRequestPermissionsResult
     *
     * Applies the pending sound once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {

        // Request codes 1 to 3 are the menu sound types passed by requestSoundPermission; they map
        // to the RingtoneManager ringtone, notification and alarm types. An empty grantResults, as
        // after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1: {
                boolean granted =
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                boolean granted =
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                boolean granted =
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, codes passed to the base class
        // included.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * onRestart
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-driven playlists reload when the screen returns: status EXPANDED starts a
        // new expansion, SAVED loads the file with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio427340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * onRestoreInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onResume
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * onRetainCustomNonConfigurationInstance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change; the next onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        // Keys written here are read back in onCreate; the scroll offset is written only while
        // dialog 2 is showing, otherwise onCreate reads the default 0.
        super.onSaveInstanceState(out);

        // The fetch target is written only when set, so onCreate reads null otherwise.
        if (gettingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    /**
     * onStart
     */
    @Override
    public void onStart()
    {
        // Loads the player type, binds both services and registers the three local receivers, each
        // step guarded so that a second onStart does not repeat it; onStop undoes every step.
        super.onStart();

        playerType = PodcastPreferences.load(this);

        // serviceBinding stays true until onStop, so a connection that has not completed yet is
        // not requested twice.
        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the audio service if it is not running; the reply arrives
            // in serviceConnection.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if ( ! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter bcIntentFilter;

            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            bcIntentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");

            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, bcIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter bcIntentFilter;

            // Outcomes reported by the ringtone service.
            bcIntentFilter = new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");

            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, bcIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter bcIntentFilter;

            // All five playlist-manager outcomes: loaded, not loaded, saved, expanded and error.
            bcIntentFilter = new IntentFilter(
                "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcIntentFilter.addAction(
                "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcIntentFilter.addAction(
                "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcIntentFilter.addAction(
                "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcIntentFilter.addAction("com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.ERROR");

            bcIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, bcIntentFilter);
            }
        }


        // Update controls
        updateControls();

    }

    /**
     * onStop
     */
    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down what onStart set up.
        super.onStop();

        // Save playlist data
        if (playlistExpandable && ! Audio427340_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or still connecting, and clears serviceBinding with it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Stop progress animation
        titleView = null;
        // Views are dropped so updates after a restart look them up again.
        seekBar = null;
        // Collapses the refresh item and clears the deferred-animation flag.
        stopRefreshAnimation();

    }

    /**
     * onToolbarSwatchReady()
     *
     * Called by base class to indicate the swatch is available for this toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
    {
        // A title color of -1 leaves the controls background alone; applyColors still runs and, if
        // bodyTextColor is also -1, reads colors from the toolbar theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }

    /**
     * onUserLeaveHint
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * setContentView
     */
    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, which onCreate uses without a null check.
        setContentView(R.layout.audio_main);
    }

    // ================================================================================================================
    // INNER CLASSES
    // ================================================================================================================

    // ----------------------------------------------------------------------------------------------------------------
    // CLASS: SetRingtoneReceiver
    // ----------------------------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // CLASS: PlaylistManagerReceiver
    // ----------------------------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action: LOADED and EXPANDED adopt the manager's current playlist,
            // NOT_LOADED starts an expansion, SAVED does nothing, and ERROR stops the refresh
            // animation only for ERROR_EXPANDING.
            String action = intent.getAction();

            boolean playlistLoaded =
                "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            if (playlistLoaded) {
                // A playlist was loaded by the playlist manager
                Playlist newPlaylist;
                // Decided before the playlist field is replaced: the service gets the new list
                // here only if it is bound and holds either no playlist or one that is the same as
                // the old list.
                boolean syncServicePlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncServicePlaylist = false;
                }
                // Repeat and shuffle are read before the swap and written onto the new playlist,
                // so loading never changes the modes the user sees.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio427340_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track position into the new list and hands it
                    // to the service, unless the service is on an unrelated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is written back to the file at once; the expanded branch does
                    // not call this, and expandPlaylist asks the manager to save after expanding.
                    savePlaylistToFile();

                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();

                    if (audioService != null &&
                        isCurrentPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else {
                boolean playlistNotLoaded =
                    "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action);
                if (playlistNotLoaded) {
                    // No saved playlist, so build it
                    expandPlaylist();
                } else {
                    boolean playlistExpanded =
                        "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);
                    if (playlistExpanded) {
                        // A playlist was expanded
                        Playlist newPlaylist;
                        boolean syncServicePlaylist = true;
                        if (audioService == null ||
                            audioService.getPlaylist() != null &&
                            ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                            syncServicePlaylist = false;
                        }
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        newPlaylist = Audio427340_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateModeIndicators();

                            if (syncServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                        }
                        // The expansion has finished, so the refresh animation stops whether or
                        // not a playlist came back.
                        stopRefreshAnimation();
                        return;
                    }

                    boolean playlistSaved =
                        "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action);
                    if ( ! playlistSaved) {
                        boolean error =
                            "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.broadcast.ERROR"
                                .equals(action);
                        if (error) {
                            String statusName =
                                intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws IllegalArgumentException for a status name the
                                // enum lacks.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                switch (status) {
                                    case ERROR_EXPANDING: {
                                        stopRefreshAnimation();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // CLASS: AudioCacheServiceReceiver
    // ----------------------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // CLASS: AudioServiceReceiver
    // ----------------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is bound and playing from this
            // screen's playlist.
            if (! isCurrentPlaylistActive()) {
                return;
            }

            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");
                intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets position and
                    // time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayButtons(true);

                        stopBlinking();

                        // Reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped looks the seek bar up again because onStop may have nulled it; the
                    // title is blanked unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes every control, which also starts the once-a-second
                    // progress updates.
                    case Playing: {
                        // Make sure all indicators are up to date
                        updateControls();
                        updatePlayButtons(true);

                        stopBlinking();
                        break;
                    }
                    // Paused blinks the time label until playback resumes or stops.
                    case Paused: {
                        updatePlayButtons(false);

                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message; non-empty text is blanked while the
                // service is stopped and the title is not already the no-track message.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title stays.
                String message = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // CLASS: CacheSyncTask
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Brings the cache status of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the background loop reads the playlist and both
         * services through it.
         */
        Audio427340 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Returns true when any cache status changed, so onPostExecute redraws the list.
            Playlist playlist = activity.playlist;
            boolean streamStatusChanged = false;

            if (playlist != null && activity.cacheService != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean mobile = NetworkUtils.isMobile();

                if (activity.audioService != null) {
                    // When the service is on another playlist, serviceItem is AudioItem.empty()
                    // and the service branch below is skipped for every row.
                    boolean servicePlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = servicePlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    streamStatusChanged = false;
                    // The loop stops early once cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isServiceItem = trackItem.matches(serviceItem);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A file counts as present only on Wi-Fi and when it exists;
                                // otherwise the downloaded mark is removed. An item marked
                                // DOWNLOADED without a file is marked downloaded again by the same
                                // test, or reset to NONE.
                                if (cacheItem.hasFile) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        streamStatusChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    streamStatusChanged = true;
                                }
                                // status comes from the item read before the changes above.
                                CacheItem.Status status = cacheItem.status;
                                // On a mobile network, queued downloads of cacheable non-live
                                // tracks start at once; items marked playing or streaming that are
                                // not the service's current track here become STOPPED.
                                if (mobile && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadNow(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!servicePlaylistActive || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    streamStatusChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; in any other state the row is skipped.
                            if (servicePlaylistActive && isServiceItem) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                streamStatusChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file marks are reconciled; playback
                    // statuses stay as they are.
                    int count = activity.playlist.size();
                    streamStatusChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.hasFile) {
                                    if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                streamStatusChanged = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed into a Boolean for onPostExecute.
            return streamStatusChanged;
        }

        /**
         * onCancelled
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object value)
        {
            Boolean streamStatusChanged = (Boolean) value;
            // Redraws only when not cancelled, something changed and the list still exists.
            if (! isCancelled() && streamStatusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ================================================================================================================
    // PRIVATE HELPER METHODS
    // ================================================================================================================

    private void applySound(int trackIndex, int soundType)
    {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for a ringtone a telephony device; each failure shows a toast. On success
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices that report no telephony.
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when it is -1, then blends
     * the theme with it into secondaryColor and tints the control views. With -1 and no toolbar
     * theme, primaryColor keeps its previous value.
     */
    private void applyColors(int toolbarTextColor)
    {
        int toolbarTheme;

        // Save primary color
        if (toolbarTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = toolbarTextColor;
            }

        } else {
            primaryColor = toolbarTextColor;
        }

        // Save secondary color
        secondaryColor = primaryColor;
        // Without a toolbar theme secondaryColor simply equals primaryColor.
        toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }


        // Apply to UI
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * cachedFileExists
     *
     * @return true if the cache service has the given file on storage
     */
    private boolean cachedFileExists(String path)
    {
        // A null or empty path counts as absent.
        return cacheService != null && path != null && path.length() > 0
               && new File(path).exists();
    }

    /**
     * Write-settings is a runtime grant only from API 23; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds title (artist, album, year) from the non-empty parts, appends the URI for remote
     * items and wraps the result in the listening-to string. Example: title Song, artist Band,
     * year 1999 gives Song (Band, 1999). Without a title only the URI is used.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Builds the name audio_event.
     */
    private static String eventName()
    {
        String name;
        name = "Audio".toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * expandPlaylist
     */
    private void expandPlaylist()
    {
        // Seeds the manager with a playlist carrying this screen's path, source, modes and class
        // but built without withTracks, then asks it to expand the four track arrays and save the
        // result; PlaylistManagerReceiver handles the outcome.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio427340_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio427340/playlist_0";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio427340_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio427340_track_files);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio427340_track_titles);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio427340_track_descriptions);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio427340_track_types);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME",
            "Audio427340_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * With a real result, the title gets the stream name after a blank line, and the stream-status
     * text lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line; otherwise only the title is set. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        String title;
        String shoutcast;

        if (result != null && result != LoadResult.none()) {
            String nl = System.getProperty("line.separator");
            title = item.title;
            String streamTrack = result.getStreamName();
            if (streamTrack.length() > 0) {
                title += nl + nl + result.getStreamName();
            }
            String statusInfo = "";
            statusInfo += getString(
                result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusInfo += nl;
            statusInfo += getString(
                R.string.metadata_current_listeners,
                result.currentListeners,
                result.uniqueListeners);
            statusInfo += nl;
            statusInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
            statusInfo += nl;
            statusInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
            statusInfo += nl;
            statusInfo += getString(R.string.metadata_bitrate, result.bitrate);
            shoutcast = statusInfo;
        } else {
            title = item.title;
            shoutcast = "";
        }
        this.trackInfoTitle = title;
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Saved preference first; the playlist, the service and finally OFF are used only when
     * getPrefs returns null. getSavedRepeatMode defaults to OFF, so a never-saved mode reads as
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.RepeatMode.OFF.name();
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            String value = prefs.getString("REPEAT_MODE", name);
            repeatMode = Playlist.RepeatMode.valueOf(value);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", name);
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * isCurrentPlaylistActive
     *
     * @return true if the service is playing this activity's playlist
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * isNewHtml
     */
    private boolean isNewHtml(String uri)
    {
        // A null URI is never new, so no fetch starts for it.
        return uri != null && ! uri.equals(this.lastBadHtml);
    }

    private boolean isPhoneDevice()
    {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * loadPlaylist
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Passes the file name and the max age to the manager; PlaylistManagerReceiver handles the
        // outcome.
        Intent intent = new Intent(
            "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.action.LOAD",
            null,
            this,
            Audio427340_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME",
            "Audio427340_playlist.json");
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(intent);
    }

    /**
     * playTrack
     */
    private void playTrack(int trackIndex)
    {
        // The playlist cursor moves first, even when playback cannot start; playback starts only
        // when the adapter has a row at that index and the service reference is set.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Makes the next title update look the view up again.
            titleView = null;
            // The play intent doubles as the bind intent; the controls update once
            // onServiceConnected runs.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * refreshList
     */
    private void refreshList()
    {
        // Creates the adapter on the first call with this activity as all three listeners,
        // otherwise swaps in the current playlist; then restores the scroll position and runs any
        // pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio427340));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so a playing session or one paused on this list is left alone. Without a bound
            // service the flags wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean autoPlayPlaylistValid = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    ! autoPlayPlaylistValid) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean autoPlayPlaylistValid = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    ! autoPlayPlaylistValid) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * restoreListPosition
     */
    private void restoreListPosition()
    {
        // Scrolls to the index saved by saveListPosition, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index;
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * soundType here is the menu type 1 to 3; it is stored as pending and reused as the permission
     * request code. With storage permission held the sound is applied at once; otherwise a
     * rationale dialog or a direct request follows and onRequestPermissionsResult finishes the
     * job.
     */
    private void requestSoundPermission(final int soundType, final int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        boolean havePermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                 ==
                                 PackageManager.PERMISSION_GRANTED;
        if (havePermission) {
            switch (soundType) {
                case 1: {
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        } else {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };
                                // Uses the type stored above as the request code, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                    Audio427340.this,
                                    permissions, pendingSoundType);
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                ActivityCompat.requestPermissions(this, permissions, soundType);
            }
        }
    }

    /**
     * requestWriteSettingsPermission
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        // Stores the request, then on OK opens the system write-settings screen for this package
        // with request code 50, where onActivityResult resumes. Cancel, back or any other button
        // clears the stored request.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    /**
     * savePlaylistToFile
     */
    private void savePlaylistToFile()
    {
        // Makes the current playlist the manager's current one, then asks it to save to the JSON
        // file; the receiver ignores the resulting PLAYLIST_SAVED.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.action.SAVE", null,
            this, Audio427340_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME",
            "Audio427340_playlist.json");
        Audio427340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListPosition()
    {
        // Example: first fully visible row 12 stores 12; with no fully visible row the value
        // becomes 0. The playlist's state name and current index are stored with it.
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    // commit writes synchronously, so the values are stored before this returns.
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTime(String time)
    {
        // Looks the view up lazily; without it the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the playlist, updates the icon, persists it under
        // REPEAT_MODE and shows the message when one is given; the options menu passes null.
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
            showMessage(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist gets
        // the mode too and is reshuffled only when contentEquals reports that its contents differ
        // from this playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean contentUpdateNeeded = true;
                if (playlist != null) {
                    contentUpdateNeeded = ! servicePlaylist.contentEquals(playlist);
                }
                if (contentUpdateNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even while the view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; back or
        // an outside tap goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showMessage(final String message)
    {
        if (message != null && message.length() > 0) {
            // The single Toast is created lazily with empty text and reused by later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        // Clears the fetch state at once, then on the main thread drops the progress dialog, fills
        // the fields, resets the scroll and opens dialog 2.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private String soundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are
                // accepted. Any other value throws, including menu type 3.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void startRefreshAnimation()
    {
        boolean pending;
        // Expanding the action view shows the progress; before the menu exists, refreshAnimating
        // records the request and onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopBlinking()
    {
        // Leaves the time label visible, so stopping during an invisible phase does not keep it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's list does not match the current playlist and is not the same playlist
        // as newPlaylist, nothing changes. Otherwise the service's track position is carried into
        // newPlaylist when needed, the playback state is copied, and the service receives
        // newPlaylist; with no service list it receives newPlaylist directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (! servicePlaylist.matches(playlist)) {
                    boolean samePlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (! samePlaylist) {
                        return;
                    }
                    // Example: service index 4 still naming the service's current item keeps 4;
                    // otherwise the item is searched in newPlaylist, then its URI. An index that
                    // is still -1 or out of range leaves newPlaylist's current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        ! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateControls()
    {
        // Seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // With the service on this playlist, sets range, position, times and title, attaches the
        // seek listener and starts progress updates while playing; otherwise everything resets to
        // the no-track state.
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view, no status or just the
                    // no-track text is present, so an error message or other title set earlier
                    // stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek, and only when the service is on this playlist;
                            // the time label follows the drag either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both modes are read through the getters, so the icons follow the saved preferences
        // first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * updatePlayButtons
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // A playing flag counts only when the service is on this playlist; then pause is shown and
        // play hidden, otherwise the reverse.
        if (isPlaying && isCurrentPlaylistActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both tinted
            // primaryColor; OFF and other modes use the plain icon tinted secondaryColor.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary;
                    colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and only switches to primaryColor; any other mode
            // sets the shuffle icon with secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
