/*
 * Drives a track-list audio screen: it shows a playlist in a RecyclerView, mirrors the state of a
 * bound AudioService in a control bar, and turns button taps, list selections and context-menu
 * choices into action intents for that service, for AudioCacheService, for the playlist manager
 * service or for SetRingtoneService. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so receivers and bindings exist only between
 * those two calls. currentPlaylist is shared with the service: after binding, the two either adopt
 * the same Playlist instance or the activity pushes its own with setPlaylist, and errorCount is
 * reset each time. A playlist is built straight from resource arrays, or, when it is expandable,
 * requested from the manager service, whose load and expand results come back as broadcasts.
 * Shuffle and repeat modes persist in a named SharedPreferences file, while track-info dialog
 * state survives recreation through the saved-instance Bundle.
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
 * Implements the control-bar click listener and both TrackListAdapter callbacks, which is why
 * refreshList hands `this` to the adapter three times.
 */
public class Audio427341 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener
{
    /**
     * An empty body with no super call, so whatever the base class would do on this hook is
     * skipped for this screen.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Routes control-bar taps by view id. Play, pause and stop act only while the service
     * reference is set. Prev and next step the service when it plays this playlist, and otherwise
     * only move the local cursor. Shuffle and repeat cycle their modes and toast the new one.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // With no service reference the tap does nothing. The reference is set in
                // onServiceConnected after onStart binds.
                if (audioService != null)
                {
                    // Always update the playlist before starting
                    audioService.setPlaylist(currentPlaylist);
                    // errorCount is reset to 0 together with every setPlaylist call in this class.
                    audioService.errorCount = 0;

                    // The action string and the target class both come from the live service
                    // instance, so the intent reaches the same service class that was bound.
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());

                    // Falls back to index 0 when there is no playlist. Otherwise it uses the
                    // playlist's own current index, which prev, next and list selection keep up to
                    // date.
                    int trackIndex = 0;
                    if (currentPlaylist != null)
                        trackIndex = currentPlaylist.getCurrentIndex();
                    startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent here, as in onStart's bind intent and the
                    // download-and-play intent.
                    startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);

                    startService(startIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this same playlist it owns the track position, so the
                // step goes through a PREV intent. Otherwise only the local playlist cursor moves
                // and the list redraws to reflect it.
                if (isPlayingCurrent())
                {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null,
                                    this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: a NEXT intent while the service plays this playlist,
                // otherwise a MANUAL advance of the local cursor followed by a redraw.
                if (isPlayingCurrent())
                {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting a matching
                // message at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    // Any other value leaves the mode unchanged and shows no toast.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Entries built in onCreateTrackMenu put the action in the group id and the row position in
     * the item id, so pos indexes currentPlaylist. An item id of -1 or an unknown group goes to
     * the base class, and the result it returns is passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int pos = item.getItemId();
        if (pos != -1)
        {
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups 1 to 3 share one path. When the app may not change system settings, the
                // choice is parked in pendingType and pendingIndex and the user is asked for
                // permission; the flow resumes in onActivityResult with request code 50.
                case 1: // Ringtone
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                            startSetRingtone(1, pos);
                        else
                            requestWriteSettingsPermission(1, pos);
                    }
                    break;

                case 2: // Notification sound
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                            startSetRingtone(2, pos);
                        else
                            requestWriteSettingsPermission(2, pos);
                    }
                    break;

                case 3: // Alarm sound
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                            startSetRingtone(3, pos);
                        else
                            requestWriteSettingsPermission(3, pos);
                    }
                    break;

                // Share sends a text/plain intent built from the item's description, falling back
                // to a listening-to message that names the app when the description comes back
                // empty.
                case 4: // Share
                    if (allowShare)
                    {
                        if (currentPlaylist != null)
                        {
                            AudioItem audioItem = currentPlaylist.getItem(pos);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            AppNameResolver.resolve(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // intent stays null on both error paths, so after a toast no send activity
                        // is started.
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Track info stores the item and opens progress dialog 3. onPrepareDialog then
                // reads pendingItem and starts the metadata fetch.
                case 6: // Track info
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play asks the cache service to fetch the file and hands it a
                // PendingIntent that, when sent, delivers PLAY for this position to AudioService.
                // Live streams are excluded because they are never downloaded on this path.
                case 11: // Download and play
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntent matching ignores extras, so a
                                // reused request code with flags 0 would hand back an earlier
                                // intent carrying an older track index.
                                int requestId = RequestCodes.next();

                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;

                                Intent autoPlayIntent = new Intent(
                                        "com.lorlero.RuakRuakPikatanmp3.audio.action.PLAY", null,
                                        this, AudioService.class);
                                autoPlayIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", pos);
                                autoPlayIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);

                                // playlist is the currentPlaylist already checked non-null above,
                                // so the playlist id is attached every time this branch runs.
                                if (playlist != null)
                                {
                                    autoPlayIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_ID",
                                            playlist.id);
                                }

                                // The manager's action prefix and a PendingIntent for the
                                // manager's load intent on PLAYLIST_FILENAME travel with the play
                                // intent, together with the title when it is non-empty.
                                String managerPrefix = Audio427341_PlaylistManager.getActionPrefix();
                                autoPlayIntent.putExtra(
                                        "com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                        managerPrefix);
                                if (title != null && !title.isEmpty())
                                    autoPlayIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TITLE", title);

                                Intent loadIntent = Audio427341_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);
                                // This inner PendingIntent draws a second, separate code from
                                // RequestCodes.next(), so it doesn't share requestId with the
                                // outer play intent.
                                autoPlayIntent.putExtra(
                                        "com.lorlero.RuakRuakPikatanmp3.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));

                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                        requestId, autoPlayIntent, 0);

                                // A null PendingIntent ends the request with a toast saying the
                                // audio service can't be started, and no download is asked for.
                                if (autoPlayPendingIntent != null)
                                {
                                    // When the cache service is bound the download is requested on
                                    // it directly. Otherwise a DOWNLOAD intent carrying the uri,
                                    // AUTOPLAY true and the PendingIntent starts the service.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true,
                                                autoPlayPendingIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent(
                                                "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Plain download follows the same bound-or-intent split without an autoplay
                // intent. The bound path calls downloadNow, and the intent path sets AUTOPLAY to
                // false.
                case 12: // Download
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService == null)
                                {
                                    intent = new Intent(
                                            "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.downloadNow(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it the choice is dropped
                // without any message.
                case 13: // Cancel pending download
                    if (currentPlaylist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Groups 14 and 15 both play the chosen position through playTrack.
                case 14: // Play this track
                case 15:
                    playTrack(pos);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing. Any other row is ignored.
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean isCurrentTrack =
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        currentPlaylist.isCurrentIndex(pos);
                        if (isCurrentTrack)
                        {
                            // Every hand-off to the service in this class resets errorCount to 0.
                            // Auto-resume is also turned off here.
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    // Stop uses the same current-track test as pause, resets errorCount, turns
                    // auto-resume off and sends STOP.
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean isCurrentTrack =
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        currentPlaylist.isCurrentIndex(pos);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // Clear resume position
                    // Clearing the resume position rewinds the service only when the row is its
                    // current track. The cached item size is zeroed whenever the cache service is
                    // bound, and the list redraws if either change happened.
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(pos);
                        // For a row that isn't current, nothing changes and no redraw happens
                        // unless the cache service is bound.
                        boolean refreshView = false;
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(currentPlaylist.getItemUri(pos), 0);
                            refreshView = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(currentPlaylist.getItemUri(pos), 0);
                                refreshView = true;
                            }
                        }

                        if (refreshView)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete goes straight to the bound cache service, or through a DELETE intent that
                // starts the service when it isn't bound.
                case 19: // Delete from cache
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent(
                                        "com.lorlero.RuakRuakPikatanmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen in a fixed order: inflate the controls and wire the buttons, set up the
     * list, restore saved dialog and refresh state, read the autoplay extras, then get a playlist
     * either directly or through the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept in a field so onStart and onStop register and unregister the same three receivers
        // through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio427341_activity_title);

        // Inflate the music controls into the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id from its own
            // layout. onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout and
            // finds the root only if that layout gives it this id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached in fields because updatePlayButtons toggles their
        // visibility on every state change. The other buttons only need their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again whenever the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copies used only to choose the reload interval below. The field showingTrackInfo
        // is set in the same statement as the local one.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Resolved once and reused by both share fallbacks, which name the app in the listening-to
        // text.
        if (appId == -1)
            appId = AppNameResolver.resolve(this);

        // On recreation the track-info fields, the status text and the refresh flags come back
        // from onSaveInstanceState. A saved pendingItem means a metadata fetch was in progress.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored status text is written straight into the title view, so the bar keeps its
            // text before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            showRefresh = savedInstanceState.getBoolean(SHOW_REFRESH_ACTION_KEY);
            needsRefresh = savedInstanceState.getBoolean(PLAYLIST_NEEDS_REFRESH_KEY);
            expandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        }

        // autoPlay is true only on a fresh launch that didn't come from the notification. The
        // intent may also name a specific track through AUTOPLAY_TRACK_INDEX_KEY, and refreshList
        // or onServiceConnected uses it.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1);
            fromNotification = intent.getBooleanExtra(WAS_FROM_NOTIFICATION_KEY, false);
        }
        autoPlay = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, no new request is sent. Its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if (!Audio427341_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio427341_track_types, R.array.Audio427341_track_files);

            // An expandable playlist goes through the manager. loadPlaylist asks for the saved
            // file with the one-day age limit, or 0 when track info was showing or being fetched.
            if (expandable)
            {
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                        0 : DEFAULT_RELOAD_INTERVAL_MILLISECS);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the persisted shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio427341_track_files,
                        R.array.Audio427341_track_titles, R.array.Audio427341_track_descriptions,
                        R.array.Audio427341_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();

                currentPlaylist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandable. On recreation the value read from the
            // Bundle is kept.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio427341_track_types, R.array.Audio427341_track_files);

                needsRefresh = expandable;
            }

            // While the manager is expanding, the refresh action shows progress. If the menu isn't
            // built yet, showRefreshAction defers that until onCreateOptionsMenu.
            if (Audio427341_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take its colors from the toolbar theme. onToolbarSwatchReady
        // may call it again later with a real color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 is an indeterminate progress dialog shown
     * while metadata loads. Their content is set in onPrepareDialog, because showDialog reuses an
     * already created dialog, and only removeDialog makes it build again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing the dialog clear showingTrackInfo, so a later
                            // onSaveInstanceState no longer records it as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, drops pendingItem and
                // removes dialog 3 so it is built afresh next time. When no task is running, the
                // cancel changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * Removes the share and refresh items when they don't apply, and keeps refreshItem for
     * showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareMenu promotes share to an always-shown toolbar action with its icon. When it is
        // false the item is removed from the menu.
        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needsRefresh is set. A progress request that arrived
        // before the menu existed, recorded in showRefresh, is honoured now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefresh)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad again into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    /**
     * Cancels any metadata fetch and clears its item, drops the service reference and stops the
     * blinker before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinker.stop();

        super.onDestroy();
    }

    /**
     * Returns handled || super, so the base class sees only items not handled here. The shuffle
     * entries set handled to false, so both this class and the base class act on them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Refresh saves the scroll position first, so refreshList can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat entries need a playlist. Without one the item goes to the base class
            // instead.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // This screen only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers the service's now-playing title, with the uri added for remote
            // items, then the current playlist item's description, and finally a listening-to
            // message naming the app. For example, title T on a remote item with uri U gives the
            // listening-to text for T, a space, then U.
            case R.id.share:
                String text = "";
                // A title equal to the no_track placeholder isn't quoted, but a remote uri is
                // still added on its own.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    text = describeItem(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.resolve(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared. The default label sits on OFF, so an unexpected repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list scroll position and clears retaining, which
     * onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * Fills the two managed dialogs each time they are shown. For 2 it copies the trackInfo fields
     * into the view, hiding each optional section whose text is empty. For 3 it starts the
     * metadata task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while showingTrackInfo is set, that is after showTrackInfo or a restore.
            // Otherwise the view keeps what it showed before.
            if (showingTrackInfo && trackInfoView != null)
            {
                View view;
                TextView textView;
                boolean shown;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String text;
                    // An empty or null title shows the track_has_no_title string rather than a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is a heading, a separator line and its text. All three are
                // shown together or hidden together, so empty metadata leaves no heading without
                // content.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album follows the same show-or-hide rule as artist.
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year follows the same show-or-hide rule.
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The shoutcast text is the multi-line listener summary built by fillTrackInfo. It
                // is empty for anything but a fetched stream page, so the section is hidden then.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // shown records whether the description actually received text, because only then
                // is there content to scroll back to.
                shown = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        shown = true;
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The saved offset is applied in a posted runnable, so it runs after the current
                // pass, once the dialog has laid out the new text.
                if (shown)
                {
                    final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        scroll.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Captured in a final local so the callbacks still reach the item after showTrackInfo
            // clears pendingItem.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream's page is fetched unless its url is the last one whose fetch gave
                    // no result. That url shows empty metadata without fetching again.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;

                        // When it finishes, the result goes to showTrackInfo as stream metadata
                        // with no file tags.
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                            @Override
                            public void onLoaded(LoadResult info)
                            {
                                // The url is recorded only when the fetch gives no result.
                                if (info == LoadResult.none())
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, info, null);
                            }
                        });
                        // infoTask is kept so that cancelling dialog 3 or destroying the activity
                        // can cancel the fetch.
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // The last failed url isn't fetched again, so the dialog shows the item
                        // with no stream metadata.
                        showTrackInfo(item, LoadResult.none(), null);
                    }
                }
                else
                {
                    pendingItem = item;

                    // Non-live items read tags instead, and the callback passes them on as
                    // TrackInfo with no stream metadata.
                    InfoCallback handler = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, null, info);
                        }
                    };

                    // Asset files are opened through AssetManager by path, prefixed with the
                    // playlist folder when that is non-empty: folder music and uri a.mp3 give
                    // music/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        infoTask = task;
                        try
                        {
                            String path = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null &&
                                    (!"".equals(folder)))
                            {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, null, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Every other item goes to StreamInfoTask by its uri.
                        StreamInfoTask task = new StreamInfoTask(handler);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With nothing pending, the progress dialog is removed on the next pass of the
                // main loop rather than left spinning.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Coming back to a stopped screen syncs an expandable playlist again, based on the manager's
     * last recorded status. An expanded playlist is expanded again and a saved one is reloaded
     * with the one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (expandable)
        {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio427341_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_RELOAD_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * retaining stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate restores. The scroll offset is read live from the dialog's
     * ScrollView only while the dialog is open; otherwise the key is left out and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(TRACK_INFO_ITEM_KEY, pendingItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(SHOW_REFRESH_ACTION_KEY, showRefresh);
        outState.putBoolean(PLAYLIST_NEEDS_REFRESH_KEY, needsRefresh);
        outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, expandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the three receivers, each step guarded so it runs once per
     * start, then refreshes the control bar. playerType is reloaded from PodcastPreferences on
     * every start.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.load(this);

        // bindRequested covers the time between bindService and onServiceConnected, while
        // serviceBound is still false.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent startIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each time the cache connection is made, cacheConnection starts a fresh CacheSyncTask.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);

        // Register broadcast receiver for AudioService status
        if (audioReceiver == null)
        {
            // Only the actions added here reach AudioServiceReceiver, and it also drops them
            // unless this playlist is the one the service plays.
            IntentFilter filter =
                    new IntentFilter(
                            "com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Register broadcast receiver for SetRingtoneService status
        if (ringtoneReceiver == null)
        {
            // Ringtone results from SetRingtoneService are received here, though
            // SetRingtoneReceiver takes no action on them.
            IntentFilter filter =
                    new IntentFilter("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist manager status
        if (playlistReceiver == null)
        {
            // The five playlist manager outcomes that PlaylistManagerReceiver handles.
            IntentFilter filter =
                    new IntentFilter(
                            "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service isn't connected yet this shows the no-track state. onServiceConnected
        // calls it again once bound.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached views
     * so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist to disk
        if (expandable)
        {
            if (!Audio427341_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        // Cancel any cache sync that's still running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested)
        {
            // Both flags are cleared together so the next onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove broadcast receiver
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Remove broadcast receiver
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove broadcast receiver
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again when needed by setTrackTitle and
        // updateNowPlaying.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio427341_activity_title);
    }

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
     * The class names of screens that may act as this one's parent come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * primaryColor -1 means no color was found, so the control bar keeps its background. The
     * button tints are still recomputed from primaryDarkColor, where -1 again means the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        if (primaryColor != -1)
        {
            themeColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(themeColor);
        }

        applyThemeColors(primaryDarkColor);
    }

    /**
     * Negative positions are ignored. Any other position is played through playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu whose group ids onContextItemSelected decodes. Every entry stores
     * the row position as its item id. Track info needs an item that can be resolved, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(pos))
        {
            AudioItem audioItem = currentPlaylist.getItem(pos);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, pos, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasTelephony())
            {
                menu.add(1, pos, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification)
            {
                menu.add(2, pos, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm)
            {
                menu.add(3, pos, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                menu.add(4, pos, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the parked type and index
     * continue into startSetRingtone; otherwise they are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                    startSetRingtone(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the ringtone types that startSetRingtone passed as request codes. A
     * grant maps the code to its RingtoneManager type and sets the sound for the parked
     * pendingIndex. A denial or an empty result only clears the parked request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults)
    {
        int type = -1;
        // Read before the parked fields are cleared at the end.
        int index = pendingIndex;

        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_RINGTONE;
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_NOTIFICATION;
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    type = RingtoneManager.TYPE_ALARM;
                break;

            // Other codes belong to the base class. type stays -1 so no sound is set, but the
            // parked request is still cleared.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (type != -1)
            setRingtone(index, type);

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle keys for state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";

    /**
     * Refresh-menu and playlist flags, plus the last stream url whose page fetch gave no result.
     */
    private static final String SHOW_REFRESH_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_NEEDS_REFRESH_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * One day in milliseconds, 24 times 60 times 60 times 1000 = 86,400,000. It is sent to the
     * manager as the maximum age of a saved playlist.
     */
    private static final long DEFAULT_RELOAD_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Keys in the getPrefs file. The values are enum constant names written by setShuffleMode and
     * setRepeatMode.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    /**
     * Stored in the activity's own getPreferences file, not in the named getPrefs file.
     */
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";

    /**
     * Launch-intent extras read in onCreate.
     */
    private static final String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";
    private static final String WAS_FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * PLAYLIST_NAME is the path given to the playlist builders. PLAYLIST_FILENAME is the file the
     * manager saves to and loads from.
     */
    private static final String PLAYLIST_NAME = "Audio427341/playlist_1";
    private static final String PLAYLIST_FILENAME = "Audio427341_playlist.json";

    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate resolves it.
     */
    int appId = -1;
    /**
     * The playlist shown in the list. After binding it may be the very instance the service plays.
     */
    private Playlist currentPlaylist;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept, and null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * A ringtone request waiting on a permission: the type 1 to 3 and the playlist index, with -1
     * in both when none is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PendingRequest pendingRequest;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    private Audio427341.SetRingtoneReceiver ringtoneReceiver;
    private Audio427341.PlaylistManagerReceiver playlistReceiver;

    private Audio427341.CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar;

    private AudioService audioService;
    /**
     * serviceBound is true while connected. bindRequested is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean retaining;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcast;

    /**
     * showRefresh records a progress request made before the menu existed, needsRefresh keeps the
     * refresh item in the menu, and expandable means the playlist goes through the manager
     * service.
     */
    private boolean showRefresh;
    private boolean needsRefresh;
    private boolean expandable;
    /**
     * Track-info dialog state, kept in fields so it can be saved to the Bundle and survive
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched and the task fetching it. showTrackInfo and a cancel
     * clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    private String statusText;
    /**
     * Uri of the last stream whose page fetch gave no result. isNewBadHtml uses it to skip
     * fetching that page again.
     */
    volatile String lastBadHtml;
    /**
     * autoPlay and autoPlayIndex are one-shot requests. Whichever of refreshList and
     * onServiceConnected first has both a playlist and a service uses them up.
     */
    private boolean autoPlay;
    private int autoPlayIndex = -1;
    private int displayRotation = -1;
    /**
     * Visibility phase of the blinking time label while paused.
     */
    private boolean blinkOn = false;
    /**
     * Built with the activity on the main thread, so runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Its onReceive has an empty body, so any broadcast it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from service broadcasts, but only while the service's playlist is
     * this screen's. Broadcasts about another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
                return;

            if ("com.lorlero.RuakRuakPikatanmp3.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra holds the name of a PlaybackState constant, which valueOf turns back
                // into the enum.
                String stateString = intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title, shows the pause button as if playing, and
                    // sets the time back to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Paused swaps to the play button and starts the time label blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Stopped sets the bar and time back to zero and blanks a real title. The
                    // no_track placeholder is left as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position arrives in milliseconds, the same unit as the seek bar's maximum
                    // taken from getDuration in updateNowPlaying.
                    int msec = intent.getIntExtra("com.lorlero.RuakRuakPikatanmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    String text = TimeFormatter.format(msec);
                    setCurrentTime(text);
                }
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text =
                        intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text is blanked when the
                // service is already stopped and a real title is shown, which matches what the
                // Stopped state does.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A null extra leaves the title unchanged.
                String text =
                        intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each item's cache record in line with what
     * is on disk and with the service's playback. It reports whether anything changed so
     * onPostExecute can redraw the list. activity must be set before execute, as cacheConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio427341 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean somethingChanged = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both network checks are taken once per run, not once per item.
                boolean onWifi = NetworkUtils.isWifi();
                boolean hasNetwork = NetworkUtils.isConnected();

                if (activity.audioService != null)
                {
                    boolean isCurrent =
                            activity.currentPlaylist.isSamePlaylist(
                                    activity.audioService.getPlaylist());

                    // current is the service's item only when it plays this playlist. Otherwise
                    // every row is compared with AudioItem.empty().
                    AudioItem current = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean sameItem = audioItem.matches(current);
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record with a file is marked not downloaded when off Wi-Fi or
                                // when the file is gone. A DOWNLOADED record without a file is
                                // marked downloaded only on Wi-Fi with the file present, and reset
                                // to NONE otherwise. For example, off Wi-Fi a downloaded track
                                // whose file exists is still marked not downloaded.
                                if (cacheItem.hasFile)
                                {
                                    if (!onWifi || !activity.isCacheFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (onWifi &&
                                            activity.isCacheFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // status is read from the record fetched before the updates above,
                                // so it holds the old state.
                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads start once a network is present. PLAYING or
                                // STREAMING marks left on rows that aren't the service's current
                                // item are turned into STOPPED.
                                if (hasNetwork && status == CacheItem.Status.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadNow(audioItem.uri);
                                }
                                else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                {
                                    if (!isCurrent || !sameItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.Status.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // The current item is then marked from the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This runs
                            // even when the cache has no record for the uri.
                            if (isCurrent && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    somethingChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.Status.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file and Wi-Fi reconciliation runs, and no
                    // playback statuses change.
                    int count = activity.currentPlaylist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.hasFile)
                                {
                                    if (!onWifi || !activity.isCacheFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (onWifi &&
                                            activity.isCacheFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.Status.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task, such as one cancelled by onStop, leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces currentPlaylist
     * with the persisted modes applied, a failed load falls back to expanding, and an expand error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action))
            {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the old one. The new playlist goes to the service when the service
                // had none or was playing the earlier version of this one.
                boolean startAfterRefresh =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio427341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's position into the new playlist and
                    // hands it to the service, unless the service is on some other playlist.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateIndicators();
                    // The loaded playlist is saved again here. The expanded path doesn't save
                    // here, because the expand intent asks the manager to save after expanding.
                    savePlaylistToFile();

                    if (startAfterRefresh)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    updateNowPlaying();
                    // If the service is paused on this playlist, the blinker is started to match
                    // the paused state.
                    if (audioService != null && isPlayingCurrent())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                // No saved playlist could be loaded, so one is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                boolean startAfterRefresh =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio427341_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateIndicators();

                    if (startAfterRefresh)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion ends the refresh progress whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action))
            {
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.broadcast.ERROR".
                    equals(action))
            {
                // The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING is
                // acted on, by ending the refresh progress.
                String statusString =
                        intent.getStringExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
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

    /**
     * Both ringtone outcomes are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_SET".
                    equals(action))
            {
            }
            else if ("com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.ERROR".
                    equals(action))
            {
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // When the service holds a version of this playlist other than currentPlaylist, the track
        // it is on is found in loadedPlaylist, first by item and then by uri, and made current
        // there, so replacing the service's playlist keeps its place. A service on a different
        // playlist is left alone.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                if (!servicePlaylist.matches(currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's index is trusted only while it still points at the item the
                    // service is playing. For example, an index of 4 while the playing item sits
                    // at 6 in the new list makes indexOf return 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                            index = -1;
                    }
                    // An index that wasn't found, -1, or is out of range leaves loadedPlaylist's
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playback state over to the new playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors the shown title so it can be saved and compared with the no_track
        // placeholder.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String timeString)
    {
        // The time views are looked up on first use and cached. onStop clears titleView and
        // seekBar, but not these.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void updatePlayButtons(boolean active)
    {
        // The pause button shows only when the caller says playback is active and the service
        // plays this playlist. Otherwise play shows, so exactly one of the two is visible.
        boolean playing = active && isPlayingCurrent();
        boolean showPlay;
        boolean showPause;

        showPlay = !playing;
        showPause = playing;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        //noinspection ConstantConditions
        if (playButton != null)
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        //noinspection ConstantConditions
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void applyThemeColors(int secondaryColor)
    {
        // -1 means no color was supplied. The active color then comes from the toolbar theme when
        // one is set, and otherwise the current activeColor stays.
        if (secondaryColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                secondaryColor = ThemeUtils.colorOf(ThemeUtils.resolveTheme(this, themeId));
                activeColor = secondaryColor;
            }
        }
        else
            activeColor = secondaryColor;

        // The inactive tint is the toolbar theme blended with the active color, or the active
        // color itself when no theme is set.
        inactiveColor = activeColor;

        int id = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, id), activeColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them as the modes change.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private String ringtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name for the error toasts. Any other value
        // throws IllegalArgumentException.
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    private void startSetRingtone(int type, int index)
    {
        // Parks the request so a permission round trip can resume it.
        pendingType = type;
        pendingIndex = index;

        // Writing the sound needs external-storage write permission. When a reason should be shown
        // first, a confirm dialog asks: OK requests the permission with the ringtone type as the
        // request code, while Cancel or dismissal drops the parked request. The result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        String[] permissions =
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        int requestCode = -1;
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestCode = pendingType;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                        ActivityCompat.requestPermissions(Audio427341.this,
                                permissions, requestCode);
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // With permission already granted, types 1 to 3 map straight to RingtoneManager types,
            // and the parked request is cleared.
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        // Explains why settings access is needed. OK opens the system screen for this package with
        // request code 50, which onActivityResult handles; Cancel or dismissal drops the parked
        // request.
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorlero.RuakRuakPikatanmp3"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void setRingtone(int index, int type)
    {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // telephony for the phone ringtone type. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isStorageMounted())
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index))
                    item = currentPlaylist.getItem(index);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio427341.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds don't need telephony. Only TYPE_RINGTONE
                        // does.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra(
                                    "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio427341.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio427341.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio427341.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio427341.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String describeItem(AudioItem item)
    {
        // Builds the title followed by album, artist and year in brackets from whichever parts are
        // non-empty, adds the uri for remote items, and wraps the result in the listening-to
        // string. Title T with album A and year Y gives T (A, Y); with only artist B it gives T
        // (B). Without a title the uri is used alone.
        String description = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                description = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                            description += ", " + artist;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else // hasYear
                    {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Metadata counts as absent when it is null or is the same instance that
     * LoadResult.none() returns.
     */
    private void fillTrackInfo(AudioItem item, LoadResult info, TrackInfo tags)
    {
        // Stream metadata puts the stream name under the title after a blank line, and builds the
        // listener summary one item per line: online or offline, current and unique listeners,
        // peak, maximum and bitrate.
        String shoutcast = "";

        if (info != null && info != LoadResult.none())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamName().length() > 0 ?
                    (item.title + separator + separator + info.getStreamName()) :
                    item.title;
            // Any non-zero online value counts as online.
            shoutcast = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
            trackInfoTitle = item.title;

        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from the file's tags. Without tags they are cleared, so the
        // dialog hides those sections.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishing point for every metadata fetch. It clears the fetch state at once, then on the UI
     * thread replaces the progress dialog with the info dialog, scrolled to the top. Posting
     * through uiHandler puts the dialog work on the main thread whichever thread the callback runs
     * on.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info, final TrackInfo tags)
    {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL sets the shuffle icon in the inactive tint. SHUFFLE keeps the button's
        // current icon and uses the active tint.
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // True for any non-null url other than lastBadHtml. A null url never starts a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCacheFileAvailable(String filename)
    {
        // Counts a cache file as present only while the cache service is bound and the path is
        // non-empty and exists on disk.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(filename).exists();
    }

    private void showRefreshAction()
    {
        // When the menu item exists its action view expands now. Otherwise showRefresh is set so
        // onCreateOptionsMenu expands it once the menu is built.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        showRefresh = refreshItem == null;
    }

    private void hideRefreshAction()
    {
        // Collapses the action view and clears any deferred request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        showRefresh = false;
    }

    /**
     * Connection to AudioCacheService. On connect it selects the cache data files and starts a
     * CacheSyncTask that reconciles this playlist with the cache. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            // audio_cache.dat becomes the current cache, and this screen's own cache file is
            // merged into it before the sync starts.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio427341_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio427341.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins. getSavedRepeatMode returns null only when getPrefs does, so
        // the playlist, then the service, then OFF act as fallbacks in that case alone.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the saved preference, and only if no preference file is
        // returned the playlist, the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, and ALL_TRACKS the plain icon in the active tint.
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the playlist, updates the icon, and persists the
        // constant name for getSavedRepeatMode. A message toasts only when non-empty, and menu
        // callers pass null.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_REPEAT_MODE_PREFS_KEY, repeatMode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void restoreListPosition()
    {
        // Scrolls to the first-visible index saved by saveListPosition, or to the top when none
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when no row is fully visible and -1 comes
            // back. The playlist's playback state name and current index go under playerState and
            // currentTrack.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_PREFS_KEY, listIndex);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrent()
    {
        // True when the service exists and its playlist counts as the same playlist as
        // currentPlaylist. Most service-driven UI updates are gated on this.
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Choosing SHUFFLE reshuffles the local playlist every time. The service playlist is
        // reshuffled on its own only when there is no local playlist or the two differ in content,
        // so a service playlist matching the local one isn't shuffled separately.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !servicePlaylist.contentEquals(currentPlaylist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The constant name is stored so getSavedShuffleMode can read it back with
                // valueOf.
                editor.putString(PLAYLIST_SHUFFLE_MODE_PREFS_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean canWriteSettings()
    {
        // Changing system settings needs a runtime permission from API 23. Earlier versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text of the one already showing
            // rather than queuing another.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateNowPlaying()
    {
        boolean isPlayingCurrent;

        // Looks the seek bar up again on each call, because onStop drops it. When the service
        // plays this playlist the bar is enabled, given the duration as range, positioned, the
        // title filled in if it is blank or the placeholder, and progressTicker started while
        // playing; otherwise everything resets to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            isPlayingCurrent = audioService != null && isPlayingCurrent();
            if (isPlayingCurrent)
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    boolean hasStatusText = titleView != null && statusText != null;

                    if (!hasStatusText || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int msec = audioService.getPosition();
                    String text;
                    // -1 from getPosition means there is no position, so the bar and label show
                    // the start.
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        text = TimeFormatter.format(msec);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    msec = audioService.getDuration();
                    if (msec != -1)
                        text = TimeFormatter.format(msec);
                    else
                        text = "0:00";

                    setTotalTime(text);

                    if (audioService.isPlaying())
                    {
                        // Ticks once a second, and the ticker reposts itself only while playing.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only a user drag seeks, and only while
                // this playlist plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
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
            }
            else
            {
                // The no-track state: bar disabled and zeroed, play button shown, both times 0:00,
                // placeholder title, label visible, list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    private void updateIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void savePlaylistToFile()
    {
        // The playlist reaches the manager through a static holder on the manager class. The
        // intent names only the file.
        Intent intent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.action.SAVE",
                null, this, Audio427341_PlaylistManager.class);
        intent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio427341_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // The stored value must be a ShuffleMode constant name, as setShuffleMode writes it, and
        // an absent key gives SEQUENTIAL. valueOf throws IllegalArgumentException for any other
        // string.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName =
                    prefs.getString(PLAYLIST_SHUFFLE_MODE_PREFS_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // Shared by the shuffle and repeat settings, and separate from the getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.lorlero.RuakRuakPikatanmp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName =
                    prefs.getString(PLAYLIST_REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private void playTrack(int trackIndex)
    {
        // Makes trackIndex current, then starts the service on it only if the adapter can supply
        // that item and the service reference is set.
        AudioItem audioItem = null;

        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);

        if (audioItem != null && audioService != null)
        {
            // Always update the playlist before starting
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            // Auto-resume is turned off for an explicit play, as it is for pause and stop.
            audioService.setAutoResume(false);

            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
            startIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Clears the cached title view so setTrackTitle looks it up again.
            titleView = null;
            // If the connection has dropped, the service is bound again with the same intent.
            // onServiceConnected then refreshes the bar, so updateNowPlaying is skipped here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the bar, matches playlists with the
     * service and uses up any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // A non-empty service playlist that is the same playlist replaces currentPlaylist, so
            // both share one instance. A null or empty one is given currentPlaylist, and a
            // non-empty one of a different playlist keeps playing as it is.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        currentPlaylist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A pending explicit track index takes priority over plain autoplay. Both are
                // cleared so playback starts at most once per launch. As in refreshList, it starts
                // only when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                        !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayIndex >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlay = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Toggles the elapsed-time label between visible and invisible on each tick. It acts only once
     * currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the bar and label once a second, and stops when playback
     * stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int msec = audioService.getPosition();
                String text;
                if (msec != -1)
                {
                    seekBar.setProgress(msec);
                    text = TimeFormatter.format(msec);
                }
                else
                {
                    seekBar.setProgress(msec);
                    text = "0:00";
                }
                setCurrentTime(text);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    private void stopBlink()
    {
        // Stops blinking and leaves the label visible. Skipped when the label was never looked up,
        // because the blinker hides nothing then.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        // A device counts as having telephony when no TelephonyManager is returned, or when its
        // phone type isn't NONE.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, that is mounted for reading and
     * writing.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with expiryLimit as the maximum age. The result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryLimit)
    {
        Intent loadIntent = new Intent("com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.action.LOAD",
                null, this, Audio427341_PlaylistManager.class);

        loadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryLimit);

        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager. An expander with no tracks, carrying the name,
     * source and modes, goes into the manager's static holder, and the intent names the resource
     * arrays to expand from and asks for the result to be saved. Refresh progress shows until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.lorlero.RuakRuakPikatanmp3.Audio427341.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio427341_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio427341_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427341_track_files);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427341_track_titles);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427341_track_descriptions);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427341_track_types);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Attaches or updates the adapter with currentPlaylist, restores the scroll position, and once
     * the service is available uses up a pending autoplay, a given index first and otherwise track
     * 0. Playback starts only when the service is stopped, or paused on a different playlist, so
     * this path never interrupts a running session.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // First time creation
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, currentPlaylist,
                    R.layout.audio_list_row_audio427341));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean isCurrent =
                        currentPlaylist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayIndex);
                // The explicit index is cleared whether or not it played, so it is tried at most
                // once.
                autoPlayIndex = -1;
            }
            else if (autoPlay)
            {
                boolean isCurrent =
                        currentPlaylist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
            }
            else
                return;
            autoPlay = false;
        }
    }
}
