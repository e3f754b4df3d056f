/*
 * InfoCallback bound to one AudioItem on Audio427346. Each call writes title, artist, album, year,
 * shoutcast, description and scroll into the activity, then opens dialog 2. The fields are
 * declared after the constructor, which does not change how they are set.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Fills the activity's track-info fields from one item, then shows dialog 2 after removing dialog
 * 3.
 */
final class Audio427346TrackInfoCallback
        implements InfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // The title comes from the item whatever trackInfo holds.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // Without track info, these fields become empty so that values from an earlier item
            // are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is emptied on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll resets to 0, and showingTrackInfo is set before showDialog(2) so it is already
        // true when the dialog is built.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio427346TrackInfoCallback(Audio427346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
        final Audio427346 activity;
        private final AudioItem item;


}
