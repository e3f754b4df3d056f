package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class ToastRunnable
        implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, com.lorlero.RuakRuakPikatanmp3.R.string.unable_to_get_track_info, 1).show();
    }

    ToastRunnable(Audio427346 audio427346) {
        activity = audio427346;
    }
        final Audio427346 activity;
}
