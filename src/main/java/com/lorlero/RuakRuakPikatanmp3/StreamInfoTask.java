package com.lorlero.RuakRuakPikatanmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its uri. The retriever fetches only as much of the file as
 * it needs.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the overload with headers accepts an http uri; setDataSource(String) takes a path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a uri it cannot open or parse.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
