/*
 * Shows track info for one audio item on the activity: it removes dialog 3, fills the track-info
 * fields from the item's title and description with the other fields blank, then shows dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio427346 activity;
    private final AudioItem item;


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable(Audio427346 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
