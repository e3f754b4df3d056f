package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivityTrackInfoCallback implements InfoCallback {

    final Audio427352 owner;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio427352 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and clears progress first. A null trackinfo leaves artist, album and
        // year empty, and shoutcast is always cleared. All fields are set before the display
        // scroll reset and showDialog(2).
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
