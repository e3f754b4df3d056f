/*
 * Listener that pairs one AudioItem with an HtmlFetchTask on Audio427342. onLoaded calls the
 * two-argument showTrackInfo(item, result). onLoadError only records the uri, and a later matching
 * error overwrites it.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Routes the HTML fetch result for one AudioItem back to the activity that asked for it.
 */
final class Audio427342HtmlInfoCallback implements HtmlFetchTask.Listener {
	final Audio427342 activity;
	final AudioItem item;

	Audio427342HtmlInfoCallback(Audio427342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String uri, int statusCode) {
		// Only these two codes keep the uri on the activity; every other code is ignored.
		if (statusCode == HtmlFetchTask.STATUS_UNPARSABLE || statusCode == HtmlFetchTask.STATUS_UNREADABLE) {
			activity.lastBadHtml = uri;
		}
	}
}
