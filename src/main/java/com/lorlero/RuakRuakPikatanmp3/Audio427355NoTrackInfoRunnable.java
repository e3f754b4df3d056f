/*
 * Holds only the Audio427355, since no item is needed to report the failure. The activity serves
 * as the Context of a toast that lasts Toast.LENGTH_LONG.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast. No track-info field is changed.
 */
final class Audio427355NoTrackInfoRunnable implements Runnable {
    final Audio427355 outer;

    Audio427355NoTrackInfoRunnable(Audio427355 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast
                .makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
