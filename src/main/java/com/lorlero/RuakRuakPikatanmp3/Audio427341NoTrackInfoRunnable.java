/*
 * Runnable for a lookup on Audio427341 that produced nothing. It holds only the activity, which
 * serves as the toast's Context, and it does not open dialog 2 or change any track info field.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows an error toast.
 */
final class Audio427341NoTrackInfoRunnable implements Runnable {
   final Audio427341 audio;

   Audio427341NoTrackInfoRunnable(Audio427341 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
