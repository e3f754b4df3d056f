package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class Audio427352NoTrackInfoRunnable implements Runnable {

    final Audio427352 this$0;

    Audio427352NoTrackInfoRunnable(Audio427352 audio427352) {
        super();
        this$0 = audio427352;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
