/*
 * InfoCallback bound to one AudioItem on Audio427352. It turns a TrackInfo, or null, into the
 * activity's trackInfo fields and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427352TrackInfoCallback implements InfoCallback {

    final Audio427352 owner;

    final AudioItem item;

    Audio427352TrackInfoCallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 and the spinner before dialog 2 opens with the loaded details.
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        // The title always comes from the item.
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so no nulls reach
        // dialog 2 from here.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, and the description is the item's own.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets to 0, and showingTrackInfo is set before showDialog(2) builds the dialog.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
