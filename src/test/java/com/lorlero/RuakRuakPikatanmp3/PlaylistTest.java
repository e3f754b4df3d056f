package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(context);
        pe.path = "Audio427340/playlist_0";
        return pe.withTracks(context, R.array.Audio427340_track_files, R.array.Audio427340_track_titles,
                R.array.Audio427340_track_descriptions, R.array.Audio427340_track_types).build();
    }

    private static Playlist tracks(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
        }
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("list", "list");
        return pe.expand(files, files, files, types).build();
    }

    @Test
    public void buildsFromScreenArraysInOrder() {
        Playlist playlist = screenPlaylist();
        String[] files = context.getResources().getStringArray(R.array.Audio427340_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio427340_track_titles);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
            assertTrue(playlist.getItem(i).isAsset());
        }
        assertEquals("Audio427340/playlist_0", playlist.folder);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(Playlist.isExpandable(context, R.array.Audio427340_track_types, R.array.Audio427340_track_files));
    }

    @Test
    public void trackTypesComeFromTheTypesArray() {
        Playlist playlist = tracks("asset", "remote", "stream");
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isCacheable());
        assertTrue(playlist.getItem(1).isRemote());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks("remote", "remote", "remote");
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks("remote", "remote", "remote", "remote", "remote");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        assertEquals("http://127.0.0.1/0.mp3", playlist.getItem(0).uri);
    }

    @Test
    public void writtenPlaylistReadsBackTheSame() throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.className = "com.lorlero.RuakRuakPikatanmp3.Audio427340";
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).write(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        Playlist read = loader.read(context);
        assertTrue(read.matches(playlist));
        assertEquals(playlist.folder, read.folder);
        assertEquals(playlist.className, read.className);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test(expected = FileNotFoundException.class)
    public void openingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().open(context, "missing.json");
    }
}
