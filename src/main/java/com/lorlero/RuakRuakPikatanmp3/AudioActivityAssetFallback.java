/*
 * Runnable that ends a lookup with no data on Audio427352. It clears trackInfoTask and
 * pendingTrackInfoItem and fills the trackInfo fields from the item alone.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivityAssetFallback implements Runnable {

    final Audio427352 owner;
    final AudioItem item;

    AudioActivityAssetFallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the dialog using only the item's own title and description. Artist, album, year
        // and shoutcast are blanked, and showingTrackInfo is set before showDialog(2).
        owner.removeDialog(3);
        // Both references are cleared before the dialog opens, so the activity holds no finished
        // lookup.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
