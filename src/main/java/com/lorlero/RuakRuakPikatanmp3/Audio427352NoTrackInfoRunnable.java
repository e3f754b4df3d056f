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
        // The duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
