package com.lorlero.RuakRuakPikatanmp3;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track-info dialog: HtmlFetchTask for live streams, AssetInfoTask
 * and StreamInfoTask for files. A screen keeps the running one in a single field, so closing the
 * progress dialog or leaving the screen can cancel it. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Takes a file's tags as separate strings, in the order title, album, artist, year. Every
     * argument is null when the file could not be read.
     */
    public interface Listener extends InfoCallback {

        void onTrackInfoLoaded(String title, String album, String artist, String year);

        @Override
        default void onTrackInfo(TrackInfo info) {
            if (info != null) {
                onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
            } else {
                onTrackInfoLoaded(null, null, null, null);
            }
        }
    }
}
