/*
 * InfoCallback bound to an Audio427342 and one AudioItem. On a result it closes dialog 3, resets
 * scroll, writes the trackInfo fields and opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349TrackInfoCallback implements InfoCallback {
final Audio427342 activity;
    final AudioItem item;

    Audio427349TrackInfoCallback(Audio427342 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoScrollY = 0;
		
		activity.trackInfoTitle = item.title;
		
		// A null info still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Shoutcast is emptied on both paths.
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// Set before showDialog(2) so the flag is already true when the dialog is built.
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
  }
