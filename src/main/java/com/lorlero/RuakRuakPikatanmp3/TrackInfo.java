package com.lorlero.RuakRuakPikatanmp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A tag the file does not carry is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
