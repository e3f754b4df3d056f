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
		// Only statuses -3 and -1 keep the uri in lastBadHtml. Other error statuses are
		// dropped.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = uri;
		}
	}
  }
