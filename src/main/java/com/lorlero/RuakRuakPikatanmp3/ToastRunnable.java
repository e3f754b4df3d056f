/*
 * Removes dialog 3 on the activity and then shows a long toast with the unable-to-get-track-info
 * string resource.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

final class ToastRunnable
        implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ToastRunnable(Audio427346 activity) {
        this.activity = activity;
    }
        final Audio427346 activity;
}
