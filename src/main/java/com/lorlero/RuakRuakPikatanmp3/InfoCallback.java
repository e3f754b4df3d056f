package com.lorlero.RuakRuakPikatanmp3;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read from a track, on the main thread.
 */
public interface InfoCallback {

    /**
     * info is null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
