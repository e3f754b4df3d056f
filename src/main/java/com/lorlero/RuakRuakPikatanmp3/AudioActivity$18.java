package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivity$18 implements Runnable {

    final AudioActivity owner;
    final AudioItem item;

    AudioActivity$18(AudioActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the dialog using only the item's own title and description. Artist, album, year
        // and shoutcast are blanked, and showingTrackInfo is set before showDialog(2).
        owner.removeDialog(3);
        AudioActivity.clearTrackInfoProgress(owner);
        AudioActivity.prepareTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        AudioActivity.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
