package com.lorlero.RuakRuakPikatanmp3;

final class Audio427352AssetFallback implements Runnable {

    final Audio427352 this$0;

    final AudioItem val$item;

    Audio427352AssetFallback(Audio427352 audio427352, AudioItem audioitem) {
        super();
        this$0 = audio427352;
        this.val$item = audioitem;
    }

    /**
     * Fallback showing only title and description. Every other field is cleared so nothing from an
     * earlier track remains.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
