/*
 * doInBackground reads an asset's tags with MediaMetadataRetriever and builds a TrackInfo from
 * them. It returns null when parsing fails. onPostExecute then passes that result, null included,
 * to the InfoCallback given at construction.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from the descriptor AssetManager.openFd gave. The task closes
 * the descriptor when it is done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. The start offset and length pick out the asset's
        // bytes inside the packed file, so reading from position 0 would be wrong.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a file it cannot parse.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the null return. After it the descriptor is closed, so
            // the caller must not use the AssetFileDescriptor again.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Receives null when parsing failed, so the callback has to handle a missing TrackInfo.
        callback.onTrackInfo(info);
    }
}
