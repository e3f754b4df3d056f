/*
 * InfoCallback bound to one AudioItem on Audio427352. It writes the lookup result into the
 * activity's trackInfo fields and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivityTrackInfoCallback implements InfoCallback {

    final Audio427352 owner;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 and clears progress first. A null info leaves artist, album and
        // year empty, and shoutcast is always cleared. All fields are set before the display
        // scroll reset and showDialog(2).
        owner.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackInfoItem drops the activity's references to this
        // lookup.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        // Title and description always come from the item, never from info.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
