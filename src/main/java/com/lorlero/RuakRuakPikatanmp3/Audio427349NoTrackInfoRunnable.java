/*
 * Runnable holding only an Audio427342, used when a lookup produced nothing. The activity also
 * serves as the Context of the long unable_to_get_track_info toast.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class Audio427349NoTrackInfoRunnable implements Runnable {
final Audio427342 activity;
    Audio427349NoTrackInfoRunnable(Audio427342 activity) {
      this.activity = activity;
    }

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a toast. No track info dialog opens.
		activity.removeDialog(3);

		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
  }
