/*
 * Runnable for a lookup on Audio427342 that produced nothing. It holds only the activity, which
 * also serves as the Context of the long unable_to_get_track_info toast.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio427342NoTrackInfoRunnable implements Runnable {
	final Audio427342 activity;

	Audio427342NoTrackInfoRunnable(Audio427342 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
