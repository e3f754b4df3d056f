/*
 * Passes the result of an HTML fetch for one audio item to the activity: a loaded result goes to
 * showTrackInfo with that item, and an unparsable or unreadable error stores the uri in
 * lastBadHtml.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class TrackInfoListener
        implements HtmlFetchTask.Listener {
    @Override
    public final void onLoaded(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onLoadError(String uri, int code) {
        // Only these two result codes keep the uri
        if (code == HtmlFetchTask.STATUS_UNPARSABLE || code == HtmlFetchTask.STATUS_UNREADABLE)
            activity.lastBadHtml = uri;
    }

    TrackInfoListener(Audio427346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
        final Audio427346 activity;
        private final AudioItem item;


}
