/*
 * InfoCallback that finishes a lookup for one item on Audio427355. It closes dialog 3, drops the
 * finished task and pending item, writes every trackInfo field and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Fills the track-info fields for one item and shows dialog 2. Title and description always come
 * from the item, never from trackInfo.
 */
final class Audio427355TrackInfoCallback implements InfoCallback {
    final Audio427355 outer;
    final AudioItem item;

    Audio427355TrackInfoCallback(Audio427355 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackInfoItem means the activity no longer refers to
        // this finished lookup.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;

        // A null trackInfo blanks artist, album and year instead of keeping values from a previous
        // item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast is cleared on every path, and scroll resets to 0 so dialog 2 opens at its top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
