package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivity$16 implements HtmlFetchTask.ResultListener {

    final AudioActivity owner;
    final AudioItem item;

    AudioActivity$16(AudioActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        AudioActivity.showTrackInfoDialog(owner, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 record the text as lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
