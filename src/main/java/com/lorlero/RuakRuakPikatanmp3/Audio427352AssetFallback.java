/*
 * Runnable bound to an Audio427352 and one item with no lookup data. It closes dialog 3, stops the
 * refresh spinner and opens dialog 2 from the item's title and description alone.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427352AssetFallback implements Runnable {

    final Audio427352 owner;

    final AudioItem item;

    Audio427352AssetFallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    /**
     * Fallback showing only title and description. Every other field is cleared so nothing from an
     * earlier track remains.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The callback that has info stops the spinner the same way, so the spinner stops
        // whichever way the lookup ends.
        owner.stopRefreshSpinner();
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
