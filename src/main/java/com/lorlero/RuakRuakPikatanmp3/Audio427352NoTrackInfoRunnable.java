/*
 * Runnable for a lookup on Audio427352 that produced nothing. It changes no track info field, and
 * the activity serves as the toast's Context.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class Audio427352NoTrackInfoRunnable implements Runnable {

    final Audio427352 owner;

    Audio427352NoTrackInfoRunnable(Audio427352 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
