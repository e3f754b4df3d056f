/*
 * Runnable that ends a lookup with no data on Audio427355. It closes dialog 3, drops trackInfoTask
 * and pendingTrackInfoItem, fills the fields from the item alone and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Used when no track info is available. Every info field is blank except the title and description
 * taken from the item.
 */
final class Audio427355AssetFallback implements Runnable {
    final Audio427355 outer;
    final AudioItem item;

    Audio427355AssetFallback(Audio427355 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Both references are cleared before the dialog opens, as the callback that has info also
        // does.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
