package com.lorlero.RuakRuakPikatanmp3;

// Fills in the track info of the activity and shows the track info dialog
final class TrackInfoCallback implements InfoCallback
{

	/*
	 *	Set the track info from the result, or clear it if there is none,
	 *	and show the dialog
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3, the progress dialog, goes before dialog 2 is shown.
		outer.removeDialog(3);

		outer.trackInfoTitle = item.title;

		// Without info the fields are blanked so values from a previous track are not shown.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}  // end if
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}  // end else

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		// Set before dialog 2 is shown, as in ShowTrackRunnable.
		outer.showingTrackInfo = true;
		outer.trackInfoShoutcast = "";
		outer.showDialog(2);
	}  // end method onTrackInfo


	/*
	 * 	Store reference to enclosing activity and item this class is holding track info for
	 */
	TrackInfoCallback(final Audio427345 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}


	private final Audio427345 outer;		// enclosing activity

	private final AudioItem item;
}
