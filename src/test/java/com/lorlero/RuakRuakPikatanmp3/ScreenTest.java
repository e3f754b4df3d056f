package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's jobs, run through the screen as a user meets them, with the real services behind
 * it. A screen joins the suite with its class and its playlist manager's class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class ScreenTest {

    private static final String EXTRA = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.";
    private static final String RINGTONE = "com.lorlero.RuakRuakPikatanmp3.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio427340.class, Audio427340_PlaylistManager.class},
                {Audio427341.class, Audio427341_PlaylistManager.class},
                {Audio427342.class, Audio427342_PlaylistManager.class},
                {Audio427345.class, Audio427345_PlaylistManager.class},
                {Audio427346.class, Audio427346_PlaylistManager.class},
                {Audio427352.class, PlaylistManagerService.class},
                {Audio427355.class, Audio427355_PlaylistManager.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final Class<? extends IntentService> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;

    public ScreenTest(Class<? extends Activity> screenClass, Class<? extends IntentService> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
    }

    /** Closes the screen, whose receivers would outlive the test in the app-wide broadcast manager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Opens the screen as the launcher does, or as its notification does, which starts no
     * playback by itself.
     */
    private Activity open(boolean fromNotification) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass);
        controller = Robolectric.buildActivity(screenClass,
                fromNotification ? intent.putExtra("fromNotification", true) : intent).setup();
        return controller.get();
    }

    /** Opens the screen from its notification and lets it settle. */
    private Activity opened() throws Exception {
        Activity screen = open(true);
        host.settle();
        return screen;
    }

    /** The screen's own resource, such as Audio427340_track_titles. */
    private int res(String suffix, String type) {
        return app.getResources().getIdentifier(screenClass.getSimpleName() + "_" + suffix, type, app.getPackageName());
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(res(suffix, "array"));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(screen, i) != null; i++) {
            titles.add(text(row(screen, i).findViewById(R.id.track_row_title)));
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(Activity screen, int row, int entry) throws Exception {
        row(screen, row).performLongClick();
        host.settle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(entry))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(entry));
    }

    @Test
    public void opensWithItsTitleTracksAndNoTrack() throws Exception {
        Activity screen = open(false);

        // As it opens: the service has not yet played the track the screen asks it to autoplay.
        assertEquals(app.getString(res("activity_title", "string")),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(array("track_titles")), rowTitles(screen));
        assertEquals(app.getString(R.string.no_track), text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        Activity screen = opened();
        AudioService service = host.service(AudioService.class);
        assertFalse(service.isPlaying());

        row(screen, 1).performClick();
        host.settle();

        String title = array("track_titles")[1];
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(screen.findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.findViewById(R.id.time_total)));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aLaunchWhilePlayingLeavesThePlaybackAlone() throws Exception {
        row(opened(), 1).performClick();
        host.settle();
        controller.pause().stop().destroy();

        open(false);
        host.settle();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(array("track_titles")[1], service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
        Activity screen = opened();
        AudioService service = host.service(AudioService.class);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        List<Object> modes = new ArrayList<>();
        for (View button : new View[] {repeat, repeat, repeat, repeat, shuffle, shuffle, shuffle}) {
            button.performClick();
            modes.add(button == repeat ? service.getRepeatMode() : service.getShuffleMode());
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE,
                Playlist.ShuffleMode.SEQUENTIAL, Playlist.ShuffleMode.SHUFFLE), modes);

        // The restart ends the services too, so only what the screen kept can bring the modes back.
        controller.pause().stop().destroy();
        host.close();
        host = new ScreenHost();
        opened();
        service = host.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTrackTags() throws Exception {
        Activity screen = opened();
        // The host's part: the tags a device would read from the bundled file, which the host
        // knows by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(
                host.service(AudioService.class).getPlaylist().folder + "/" + array("track_files")[0]);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Some screens title the dialog with the file's tag, others with the track's own title;
        // the host's tag is the track's title, so either shows it.
        String title = array("track_titles")[0];
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        choose(screen, 0, R.string.audio_context_menu_track_info);
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, text(dialog.findViewById(R.id.title_text)));
        assertEquals("Band", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("Tones", text(dialog.findViewById(R.id.album_text)));
        assertEquals("2018", text(dialog.findViewById(R.id.year_text)));
    }

    @Test
    public void setAsAlarmSoundReachesTheRingtoneService() throws Exception {
        // The user has granted both permissions, and the device has its storage.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = opened();

        choose(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertTrue(host.settleUntil(
                () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));

        Intent intent = host.started.stream().filter(
                started -> started.getComponent().getClassName().equals(SetRingtoneService.class.getName())).findFirst().get();
        assertEquals(array("track_titles")[2], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(host.service(AudioService.class).getPlaylist().folder,
                intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        Activity screen = opened();

        choose(screen, 0, R.string.audio_context_menu_share);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, array("track_titles")[0]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLoadedPlaylistReplacesTheListAndKeepsTheModes() throws Exception {
        Activity screen = opened();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        AudioService service = host.service(AudioService.class);
        Playlist shown = service.getPlaylist();
        String[] files = array("track_files");
        Playlist saved = new Playlist.PlaylistExpander(shown.id, shown.folder).expand(
                new String[] {files[2], files[0]}, new String[] {"Loaded 1", "Loaded 2"}, null, null).build();
        new Playlist.PlaylistLoader(saved).write(app, "ScreenTest.json");

        String prefix = "com.lorlero.RuakRuakPikatanmp3." + screenClass.getSimpleName() + ".PlaylistManager.";
        app.startService(new Intent(prefix + "action.LOAD", null, app, managerClass)
                .putExtra(EXTRA + "FILENAME", "ScreenTest.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertTrue(host.settleUntil(() -> rowTitles(screen).equals(Arrays.asList("Loaded 1", "Loaded 2"))));

        assertEquals("Loaded 1", service.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }
}
