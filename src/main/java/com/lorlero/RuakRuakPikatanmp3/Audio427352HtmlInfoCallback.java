/*
 * Listener that ties one AudioItem to an HtmlFetchTask on Audio427352.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Shows the track info dialog for the captured item with the fetched result.
 */
final class Audio427352HtmlInfoCallback implements HtmlFetchTask.Listener {

    final Audio427352 owner;

    final AudioItem item;

    Audio427352HtmlInfoCallback(Audio427352 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Audio427352 takes the loaded result through showTrackInfoDialog, not showTrackInfo.
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onLoadError(String uri, int code) {
        // Only these two codes are kept; other errors leave lastBadHtml unchanged.
        if (code == HtmlFetchTask.STATUS_UNPARSABLE || code == HtmlFetchTask.STATUS_UNREADABLE) {
            // The uri passed in is kept, and a later matching failure overwrites it.
            owner.lastBadHtml = uri;
        }
    }
}
