/*
 * Tests Audio427340_PlaylistManager by running its intents synchronously through handle and
 * checking the last broadcast, the static current playlist and the status readStatus returns. The
 * current playlist is static state shared across handle calls, which is how EXPAND, then SAVE,
 * then LOAD pass one playlist along. Every intent carries the same FILENAME, stored under the
 * app's files directory.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are scoped under the screen's name, while extras use a shared
     * prefix without it.
     */
    private static final String PREFIX = "com.lorlero.RuakRuakPikatanmp3.Audio427340.PlaylistManager.";
    private static final String EXTRA = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.extra.";
    private static final String FILENAME = "Audio427340_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through the manager as the system would, and returns its last broadcast. */
    private Intent handle(Intent intent) {
        // A fresh manager for each intent: onCreate, then onHandleIntent on the test thread, then
        // destroy, then an idle to deliver its broadcasts. Returns the latest broadcast, and
        // throws if none has arrived yet.
        IntentServiceController<Audio427340_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio427340_PlaylistManager.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name) {
        Intent intent = new Intent(PREFIX + "action." + name, null, context, Audio427340_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    /** Audio427340.expandPlaylist: a bare playlist, then EXPAND with the screen's arrays. */
    private Playlist expand() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = "Audio427340/playlist_0";
        // A bare playlist holding only its path becomes the current playlist, and EXPAND fills it
        // from the arrays passed by resource id.
        Audio427340_PlaylistManager.setCurrentPlaylist(pe.build());
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio427340_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio427340_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio427340_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio427340_track_types);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(intent).getAction());
        return Audio427340_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandBuildsThePlaylistFromTheScreenArrays() {
        Playlist playlist = expand();

        String[] titles = context.getResources().getStringArray(R.array.Audio427340_track_titles);
        assertEquals(titles.length, playlist.size());
        assertEquals(titles[2], playlist.getItem(2).title);
        // Both id and folder are expected to equal the expander's path.
        assertEquals("Audio427340/playlist_0", playlist.id);
        assertEquals("Audio427340/playlist_0", playlist.folder);
        assertEquals(PlaylistStatus.EXPANDED, Audio427340_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void saveWritesTheFileAndLoadReadsItBack() {
        Playlist playlist = expand();

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(action("SAVE")).getAction());
        assertTrue(new File(context.getFilesDir(), FILENAME).exists());

        // Clearing the static playlist means LOAD must read it back from the file; matches then
        // compares the two.
        Audio427340_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(action("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(Audio427340_PlaylistManager.getCurrentPlaylist().matches(playlist));
    }

    @Test
    public void expandAfterACancelReportsOnlyTheCancel() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = "Audio427340/playlist_0";
        Audio427340_PlaylistManager.setCurrentPlaylist(pe.build());
        IntentServiceController<Audio427340_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio427340_PlaylistManager.class).create();
        // CANCEL arrives through onStartCommand before EXPAND is handled directly; the test
        // expects only the cancel to be reported and the status to stay CANCELLED_EXPANDING.
        controller.get().onStartCommand(action("CANCEL"), 0, 1);
        controller.get().onHandleIntent(action("EXPAND"));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio427340_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() {
        // Nothing has been saved in this test, so LOAD finds no file and reports NOT_FOUND.
        Intent notLoaded = handle(action("LOAD"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsNotLoaded() throws InterruptedException {
        expand();
        handle(action("SAVE"));
        // 20 ms is longer than the 10 ms maximum age set below, so the saved file counts as STALE.
        Thread.sleep(20);

        Intent load = action("LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        Intent notLoaded = handle(load);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }
}
