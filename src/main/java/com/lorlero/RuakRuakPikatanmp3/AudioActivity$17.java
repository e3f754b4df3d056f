package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivity$17 implements InfoCallback {

    final AudioActivity owner;
    final AudioItem item;

    AudioActivity$17(AudioActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and clears progress first. A null trackinfo leaves artist, album and
        // year empty, and shoutcast is always cleared. All fields are set before the display
        // update and showDialog(2).
        owner.removeDialog(3);
        AudioActivity.clearTrackInfoProgress(owner);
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
        AudioActivity.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        AudioActivity.prepareTrackInfoView(owner);
        owner.showDialog(2);
    }
}
