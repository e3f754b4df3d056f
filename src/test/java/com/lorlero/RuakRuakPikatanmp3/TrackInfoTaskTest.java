/*
 * Robolectric tests check that the track tags registered for an asset file, and for a remote
 * address, reach the caller's listener. Each test registers the tags with the shadow retriever,
 * runs the task, and waits for its background work. It then idles the main looper so any posted
 * result is delivered, and compares the joined tags.
 */
package com.lorlero.RuakRuakPikatanmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Set only by the callbacks; it stays null if no callback runs, so the assertion then fails.
     */
    private String tags;

    /** The host's part: the tags a device would read from the file. */
    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio427340/playlist_0/track1.wav");
        // The shadow matches tags by data source, so this must use the same descriptor, offset and
        // length that the task hands to the retriever.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        AssetInfoTask task = new AssetInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                tags = title + "/" + album + "/" + artist + "/" + year;
            }
        });
        // get waits for the background work, at most ten seconds, but the result may still be
        // waiting on the main looper.
        task.execute(afd).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone/Tones/Band/2018", tags);
    }

    @Test
    public void remoteTagsReachTheCallback() throws Exception {
        String uri = "http://127.0.0.1/tone.mp3";
        // The tags are keyed to this exact string, so the task must pass the address unchanged.
        addTags(DataSource.toDataSource(uri));
        StreamInfoTask task = new StreamInfoTask(new InfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                tags = info.title + "/" + info.album + "/" + info.artist + "/" + info.year;
            }
        });
        task.execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone/Tones/Band/2018", tags);
    }
}
