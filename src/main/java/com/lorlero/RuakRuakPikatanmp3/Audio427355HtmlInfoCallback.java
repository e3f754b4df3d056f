/*
 * Listener that binds one AudioItem to an HtmlFetchTask on Audio427355. onLoaded calls
 * showTrackInfo(item, loadResult), and onLoadError may store the uri.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Passes fetch results for one item back to the outer Audio427355.
 */
final class Audio427355HtmlInfoCallback implements HtmlFetchTask.Listener {
    final Audio427355 outer;
    final AudioItem item;

    Audio427355HtmlInfoCallback(Audio427355 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String uri, int errorCode) {
        // only these two error codes keep the failed uri
        if (errorCode == HtmlFetchTask.STATUS_UNPARSABLE
                || errorCode == HtmlFetchTask.STATUS_UNREADABLE) {
            // A later failure of either kind overwrites the uri stored here.
            outer.lastBadHtml = uri;
        }
    }
}
