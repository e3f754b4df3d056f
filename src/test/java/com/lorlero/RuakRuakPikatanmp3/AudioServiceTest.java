/*
 * Tests AudioService playback with Robolectric's ShadowMediaPlayer in place of real media, by
 * delivering intents straight to onStartCommand and reading back the service's state, the playlist
 * it plays and the local broadcasts it sends. setUp makes every data source a one-second track,
 * collects the service's broadcasts and creates the service. send idles the main looper after each
 * intent, so the player's posted callbacks and the broadcasts have run before the assertions.
 * Tests that need time to pass, to move the position or to end a track, advance the looper clock
 * with idleFor.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = "com.lorlero.RuakRuakPikatanmp3.broadcast.";
    private static final String EXTRA = "com.lorlero.RuakRuakPikatanmp3.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Categories must match, so the default category is added above to accept the service's
        // broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Audio427340's playlist, built as the screen builds it. */
    private Playlist screenPlaylist() {
        // path becomes the playlist's id; className is the activity the notification's tap should
        // open, as the first test checks.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = "Audio427340/playlist_0";
        pe.className = "com.lorlero.RuakRuakPikatanmp3.Audio427340";
        return pe.withTracks(context, R.array.Audio427340_track_files, R.array.Audio427340_track_titles,
                R.array.Audio427340_track_descriptions, R.array.Audio427340_track_types).build();
    }

    private void send(Intent intent) {
        // Every intent is delivered with start id 1; the main looper is idled straight after.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    /** The screen's play button: the service gets the playlist, then PLAY with its cursor. */
    private Playlist play(Playlist playlist) {
        service.setPlaylist(playlist);
        // The field is reset directly so failures from an earlier play do not carry over.
        service.errorCount = 0;
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        // The track index comes from the playlist's cursor, so a cursor moved with setCurrentIndex
        // before play selects the starting track.
        intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
        return playlist;
    }

    /**
     * The string extra of every broadcast with that action, in arrival order; an intent without
     * the extra contributes null.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private String lastState() {
        List<String> states = received("STATE_CHANGED", "STATE");
        // The state of the latest STATE_CHANGED broadcast; throws if none has arrived.
        return states.get(states.size() - 1);
    }

    @Test
    public void playStartsTheFirstTrackAndReportsIt() {
        Playlist playlist = play(screenPlaylist());

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertEquals("Playing", lastState());
        // The first track's title, "Tone 1", must appear in one of the now-playing texts sent.
        assertTrue(received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").contains("Tone 1"));

        // The notification's tap reopens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The saved intent behind the notification's content PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lorlero.RuakRuakPikatanmp3.Audio427340", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playAfterPauseResumesTheTrack() {
        Playlist playlist = play(screenPlaylist());
        // 400 ms of looper time lets the shadow player advance, so the position read after pausing
        // is above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position > 0);

        // Playing the same playlist again is expected to resume at the paused position without
        // preparing again, hence exactly one Preparing state.
        play(playlist);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());
        assertEquals(1, countOf(received("STATE_CHANGED", "STATE"), "Preparing"));
    }

    @Test
    public void nextAtTheLastTrackWrapsOnlyUnderRepeatAll() {
        Playlist playlist = screenPlaylist();
        // Index 2 is treated as the last track: without repeat NEXT leaves the cursor there, and
        // under ALL_TRACKS it wraps to 0 and plays.
        playlist.setCurrentIndex(2);
        play(playlist);

        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(2), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndUnderRepeatOnePlaysItAgain() {
        Playlist playlist = screenPlaylist();
        // The repeat mode is set on the playlist before play, not through setRepeatMode on the
        // service.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(playlist);

        // 1100 ms passes the end of the one-second track; under ONE_TRACK the same track is
        // prepared a second time and the cursor stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, countOf(received("STATE_CHANGED", "STATE"), "Preparing"));
    }

    @Test
    public void theLastTrackEndStopsWithoutRepeat() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        play(playlist);

        // Past the last track's end without repeat, playback stops with the cursor left on that
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void stopStopsPlayback() {
        play(screenPlaylist());
        send(service.getStopAction());

        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // With no track the position is reported as -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", lastState());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFailedTrackIsReportedAndTheNextOnePlays() {
        // setDataSource on this URL throws an IOException, so the first track fails while the
        // second plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"), new IOException());
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("remote", "remote");
        String[] files = {"http://127.0.0.1/bad.mp3", "http://127.0.0.1/good.mp3"};
        Playlist playlist = play(pe.expand(files, new String[] {"Bad", "Good"}, files,
                new String[] {"remote", "remote"}).build());

        // The failure is expected to be reported by title, the cursor to move to the second track,
        // and errorCount to be back at 0 once that track plays.
        assertEquals("Unable to play Bad", received("ERROR", "ERROR_MESSAGE").get(0));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(0, service.errorCount);
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist saved = screenPlaylist();
        new Playlist.PlaylistLoader(saved).write(context, "Audio427340_playlist.json");
        // The PLAY intent names the saved playlist's id and carries a PendingIntent for the
        // manager's load intent; the service is expected to stay stopped and fire it rather than
        // play.
        Intent loadIntent = Audio427340_PlaylistManager.createLoadIntent(context, "Audio427340_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        send(intent);
        assertTrue(service.isStopped());

        // The manager intent started by that PendingIntent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentServiceController<Audio427340_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio427340_PlaylistManager.class, started).create();
        // Handled on the test thread in place of the IntentService worker, then the manager is
        // destroyed.
        manager.get().onHandleIntent(started);
        manager.destroy();
        // Delivers the manager's broadcast, after which the service is expected to play track
        // index 1, "Tone 2", of the loaded playlist.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Tone 2", service.getTrackTitle());
    }

    @Test
    public void aShortFocusLossResumesUnlessAScreenClearedAutoResume() {
        play(screenPlaylist());
        // A transient focus loss pauses and regaining focus resumes; setAutoResume(false) between
        // loss and gain keeps it paused.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /**
     * Counts the entries equal to value; null entries never match.
     */
    private static int countOf(List<String> values, String value) {
        int count = 0;
        for (String v : values) {
            if (value.equals(v)) {
                count++;
            }
        }
        return count;
    }
}
