/*
 * Listener that binds one item to an HtmlFetchTask on an Audio427342. A loaded result goes to
 * showTrackInfo(item, result), and an unparsable or unreadable uri is stored in lastBadHtml.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349HtmlInfoCallback implements HtmlFetchTask.Listener {
    final Audio427342 activity;
    final AudioItem item;

    Audio427349HtmlInfoCallback(Audio427342 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String uri, int status) {
		// Only these two statuses keep the uri in lastBadHtml. Other error statuses are
		// dropped.
		if (status == HtmlFetchTask.STATUS_UNPARSABLE || status == HtmlFetchTask.STATUS_UNREADABLE) {
			// A later failure of either kind overwrites the uri stored here.
			activity.lastBadHtml = uri;
		}
	}
  }
