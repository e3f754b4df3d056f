package com.lorlero.RuakRuakPikatanmp3;

/**
 * Routes the HTML fetch result for one AudioItem back to the activity that asked for it.
 */
final class Audio427342$16 implements HtmlFetchTask.ResultListener {
	final Audio427342 activity;
	final AudioItem item;

	Audio427342$16(Audio427342 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Only these two codes keep the HTML on the activity; every other code is ignored.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
