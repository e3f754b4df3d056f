/*
 * Runnable holding only an Audio427352, used when a lookup produced nothing. The activity serves
 * as the Context of the long unable_to_get_track_info toast.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class AudioActivityNoTrackInfoRunnable implements Runnable {

    final Audio427352 owner;

    AudioActivityNoTrackInfoRunnable(Audio427352 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. The track info fields stay untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
