package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

// Removes dialog 3 and shows a toast that the track info is unavailable
final class TrackInfoErrorRunnable implements Runnable
{
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Only dialog 3 is removed; the progress dialog is not dismissed here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	// Stores reference to enclosing Activity
	TrackInfoErrorRunnable(final Audio427345 activity) { outer = activity; }

	private final Audio427345 outer;
}
