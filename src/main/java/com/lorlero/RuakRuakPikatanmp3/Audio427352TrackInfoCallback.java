package com.lorlero.RuakRuakPikatanmp3;

final class Audio427352TrackInfoCallback implements InfoCallback {

    final Audio427352 this$0;

    final AudioItem val$item;

    Audio427352TrackInfoCallback(Audio427352 audio427352, AudioItem audioitem) {
        super();
        this$0 = audio427352;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and the spinner before dialog 2 opens with the loaded details.
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings, so no nulls reach
        // dialog 2 from here.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
