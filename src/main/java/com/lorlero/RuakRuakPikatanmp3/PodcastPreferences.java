package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide playback preferences.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.lorlero.RuakRuakPikatanmp3.PodcastPreferences";

    /**
     * @return the stored player type, STREAM when none is stored
     */
    public static PlayerType load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString("playerType", PlayerType.STREAM.name()));
    }
}
