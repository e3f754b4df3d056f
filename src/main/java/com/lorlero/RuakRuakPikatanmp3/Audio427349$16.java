package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349$16 implements HtmlFetchTask.ResultListener {
    final Audio427349 outer;
    final AudioItem item;

    Audio427349$16(Audio427349 audio427349, AudioItem audioitem) {
      outer = audio427349;
      item = audioitem;
    }

	@Override
	public final void onTrackResult(LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Other error statuses are
		// dropped.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = html;
		}
	}
  }
