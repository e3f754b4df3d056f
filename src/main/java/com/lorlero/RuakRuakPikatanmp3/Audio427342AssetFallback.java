/*
 * Runnable that closes dialog 3 on Audio427342 and opens dialog 2 for an item with no lookup data.
 * Title and description come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Shows the info dialog from the item alone, with no lookup data.
 */
final class Audio427342AssetFallback implements Runnable {
    final Audio427342 activity;
    final AudioItem item;

    Audio427342AssetFallback(Audio427342 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Scroll is reset before the fields are written. showingTrackInfo is the last field set
        // before showDialog(2).
        activity.trackInfoScrollY = 0;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
