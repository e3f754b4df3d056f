package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {

    final AudioActivity owner;

    AudioActivity$19(AudioActivity activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. The track info fields stay untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
