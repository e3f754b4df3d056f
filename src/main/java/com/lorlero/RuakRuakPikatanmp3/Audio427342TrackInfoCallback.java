/*
 * InfoCallback bound to one AudioItem on Audio427342. It copies the item's title and description
 * and the lookup's artist, album and year into the activity, then opens dialog 2.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Fills the track info fields from a lookup result and shows the info dialog.
 */
final class Audio427342TrackInfoCallback implements InfoCallback {
	final Audio427342 activity;
	final AudioItem item;

	Audio427342TrackInfoCallback(Audio427342 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first. All fields are filled before the dialog is prepared and
		// shown, so it shows the new values.
		activity.removeDialog(3);
		// Scroll resets to 0 for every new item.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;

		} else {
			// With no lookup result, only the item's title and description are shown; the other
			// fields are blank.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths, since this callback never fills it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
