/*
 * Listener for an HtmlFetchTask on Audio427352. A loaded result goes to showTrackInfoDialog(item,
 * result), and no trackInfo field is written here.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class AudioActivityHtmlInfoCallback implements HtmlFetchTask.Listener {

    final Audio427352 owner;
    final AudioItem item;

    AudioActivityHtmlInfoCallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onLoadError(String uri, int code) {
        // Only these two status codes record the text as lastBadHtml. All other codes are ignored.
        if (code == HtmlFetchTask.STATUS_UNPARSABLE || code == HtmlFetchTask.STATUS_UNREADABLE) {
            // The value stored is the uri argument, and a later matching failure overwrites it.
            owner.lastBadHtml = uri;
        }
    }
}
