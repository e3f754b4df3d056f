package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivityHtmlInfoCallback implements HtmlFetchTask.Listener {

    final Audio427352 owner;
    final AudioItem item;

    AudioActivityHtmlInfoCallback(Audio427352 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        owner.showTrackInfoDialog(item, loadresult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only status codes -3 and -1 record the text as lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
