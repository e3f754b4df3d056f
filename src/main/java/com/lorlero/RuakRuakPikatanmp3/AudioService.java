package com.lorlero.RuakRuakPikatanmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
