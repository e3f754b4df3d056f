/*
 * Runnable bound to an Audio427342 and one item. It closes dialog 3, resets scroll, fills the
 * trackInfo fields from the item alone and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349AssetFallback implements Runnable {
final Audio427342 activity;
    final AudioItem item;

    Audio427349AssetFallback(Audio427342 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoScrollY = 0;
		
		// The item's own title and description are shown with every other field blank.
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// Set just before showDialog(2) so the flag is already true when the dialog is built.
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
  }
