package com.lorlero.RuakRuakPikatanmp3;

/**
 * Shows the track info dialog for the captured item with the fetched result.
 */
final class Audio427352HtmlInfoCallback implements HtmlFetchTask.Listener {

    final Audio427352 this$0;

    final AudioItem val$item;

    Audio427352HtmlInfoCallback(Audio427352 audio427352, AudioItem audioitem) {
        super();
        this$0 = audio427352;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        this$0.showTrackInfoDialog(val$item, loadresult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -3 and -1 are kept; other errors leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
