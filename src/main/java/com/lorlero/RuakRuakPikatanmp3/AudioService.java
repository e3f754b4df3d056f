/*
 * Owns one MediaPlayer at a time and drives it from intents and from player and audio focus
 * callbacks, all on the main thread. A PLAY goes through onPlayIntent: when the wanted playlist is
 * not held, it is parked and the playlist manager's load intent is sent, and onPlaylistLoaded
 * later resumes it through play. play releases the old player and prepares the new track
 * asynchronously, onPrepared starts it, and completion or errors advance the playlist or stop.
 * Every state change is mirrored into the playlist and broadcast with the player type.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled tracks from the playlist's asset folder,
 * remote files and live streams from their URIs. Screens bind to it (action START) to read its
 * state, and start it with the actions getPlayAction() and the others return. Changes go out as
 * local broadcasts. While a track plays, the service is in the foreground with a notification
 * that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from play until onPrepared or onError; hasTrack is false then, so position,
     * duration and seek requests are ignored.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.lorlero.RuakRuakPikatanmp3.audio.action.";
    private static final String BROADCAST_PREFIX = "com.lorlero.RuakRuakPikatanmp3.broadcast.";
    private static final String EXTRA_PREFIX = "com.lorlero.RuakRuakPikatanmp3.extra.";
    private static final String CHANNEL_ID = "com.lorlero.RuakRuakPikatanmp3.audio";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLISECS = 1000L;

    /**
     * The running service, for the hooks the playlist managers call. Set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * How many tracks in a row failed to play. After a failure the next track is tried until every
     * track of the playlist has failed. Screens reset it when they hand over a playlist.
     */
    public int errorCount;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    /**
     * Player callbacks, focus callbacks and the posted runnables all reach the service on the main
     * thread, so its fields are touched from that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    /** The track in the player; the playlist's cursor may move away from it. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Given by each PLAY and echoed unchanged in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** Resume when the audio focus comes back after a short loss. */
    private boolean autoResume;

    // A PLAY whose playlist is not here waits until its playlist manager has loaded it.
    private boolean waitingForPlaylist;
    /**
     * Null accepts whichever playlist loads next; see isWaitingFor.
     */
    private String pendingPlaylistId;
    /**
     * -1 lets play fall back to the playlist's current or first track.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;

    // Broadcasts the position once a second while playing
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself: once the state leaves Playing, the next run does not post
            // again.
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECS);
            }
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, when it has read a playlist file. A PLAY
     * that waits for this playlist now plays it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread because the managers call from a worker; instance is read
        // inside the runnable, so a service destroyed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(playlist)) {
                    service.waitingForPlaylist = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has rebuilt a playlist from its screen's arrays; it
     * passes the playlist as it was before. A PLAY that waits for this playlist asks for the file
     * once more, since the managers save what they expand.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(playlist) && service.pendingLoadIntent != null) {
                    service.sendLoadIntent();
                    // Cleared after the one resend, so a second expansion of the same playlist
                    // does not ask again.
                    service.pendingLoadIntent = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing from a URI rather than from a bundled file.
     */
    public boolean isStreaming() {
        // Paused or preparing streams do not count, since isPlaying is required.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    /**
     * A prepared track is in the player, playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * @return the position in milliseconds, or -1 without a track
     */
    public int getPosition() {
        // The -1 covers Preparing and Stopped, when the player is absent or not yet prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 without a track
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // Read before onPlayIntent, so the states it causes are broadcast with the new type.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // PREV and NEXT play only when previous or advance reports a move; otherwise the
            // player is left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START comes with the screens' bind and needs nothing here.

        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. A PLAY for a
     * playlist the service does not hold sends PLAYLIST_LOAD_INTENT and waits for the load.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

        // A null PLAYLIST_ID plays from whatever playlist is held; a different id, or no playlist
        // at all, needs a reload.
        if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            // Only one PLAY waits at a time; a later one overwrites these fields.
            waitingForPlaylist = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = loadIntent;
            String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            if (title != null) {
                broadcastNowPlayingText(title);
            }
            sendLoadIntent();
            return;
        }
        if (playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // An index of -1 counts as the current track. Paused on track 3, a PLAY for 3 resumes
        // without preparing again; playing track 3, it does nothing; any other index, or a stopped
        // or preparing player, prepares the track anew.
        boolean sameTrack = index == -1 || AudioItem.isSameTrack(playlist.getItem(index), currentItem);
        if (state == PlaybackState.Paused && sameTrack) {
            start();
        } else if (state != PlaybackState.Playing || !sameTrack) {
            play(index);
        }
    }

    private boolean isWaitingFor(Playlist loaded) {
        return waitingForPlaylist && loaded != null
                && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id));
    }

    private void sendLoadIntent() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait, since no load will answer it.
            waitingForPlaylist = false;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Prepares a track of the playlist; onPrepared starts it. An invalid index plays the
     * playlist's current track, or else the first in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // A MANUAL advance is asked for only when no track is current, so falling back never
            // skips the track that is current.
            if (playlist.getCurrentIndex() == -1) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // The old player is released before anything else changes, which also stops the position
        // updates it fed.
        releasePlayer();
        // Cleared here so a playlist load that arrives late cannot restart playback over this
        // track.
        waitingForPlaylist = false;
        // The index and currentItem are set before TRACK_CHANGED goes out, so receivers that read
        // them back see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastNowPlayingText(getTrackTitle());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Bundled tracks are opened under the folder named by playlist.folder; the offset
                // and length pick the track out of the file behind the descriptor, which is closed
                // once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background and ends in onPrepared or onError on the main
            // thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is handled like a playback error, so the next track
            // is tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Starts or resumes the prepared track.
     */
    private void start() {
        // startForeground runs on every start, so resuming after a pause makes the notification
        // ongoing again and shows the current title.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing first keeps a single position loop even when start runs while one is already
        // queued.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // A track still Preparing is not paused; the PAUSE is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The notification stays, but the service may now be stopped by the system.
            stopForeground(false);
        }
    }

    private void stop() {
        // Clearing the wait keeps a pending load from starting playback after a stop.
        waitingForPlaylist = false;
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends only the started state; the service keeps running while screens stay
        // bound.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist keeps the state too, so code that reads the playlist sees the same
            // state as the broadcast.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reset only on a successful prepare, so errorCount counts failures in a row.
        errorCount = 0;
        start();
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; without one, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title in the message is still the failed track's, since currentItem changes only in
        // play.
        broadcastError(getString(R.string.audio_unable_to_play, getTrackTitle()));
        releasePlayer();
        errorCount++;
        // Example with three tracks that all fail: after the first and second failures errorCount
        // is 1 and 2, below 3, so the next track is tried; the third makes it 3 and playback
        // stops, or sooner if advance has no track to move to.
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance a second time.
        return true;
    }

    /**
     * A short loss pauses and resumes afterwards, unless a screen has cleared autoResume in the
     * meantime. A lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) {
                start();
            }
            // Any gain clears autoResume, so only a loss that comes later can set it again.
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = true;
        }
    }

    /**
     * Tapping it opens the screen named by the playlist's className, or the app's first screen.
     */
    private Notification buildNotification() {
        // NotificationChannel exists from API 26; creating a channel whose ID already exists does
        // not make a second one, so this can run on every start.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE exists from API 23, hence the check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // setClassName with this context looks for className in the app's own package.
        Intent screen = playlist != null && playlist.className != null
                ? new Intent().setClassName(this, playlist.className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        screen.putExtra("fromNotification", true);
        // The Stop button sends STOP back to this service, which ends playback in onStartCommand.
        Intent stop = new Intent(getStopAction(), null, this, AudioService.class);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.listening_to, getTrackTitle()))
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, flags))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                        PendingIntent.getService(this, 0, stop, flags))
                .setOngoing(true)
                .build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // An intent matches a filter only when each of its categories is in that filter, so
        // receivers of these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
