package com.lorlero.RuakRuakPikatanmp3;

/*
 * 	Class for displaying the data of the item which this class is holding reference to
 *	in the track info dialog, via a Runnable
 */
final class ShowTrackRunnable implements Runnable
{
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Same sequence as TrackInfoCallback, but with no TrackInfo: artist, album and year are
		// always blank.
		outer.removeDialog(3);

		outer.trackInfoShoutcast = "";

		outer.trackInfoTitle = item.title;

		// No track info available, so clear it
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		// Clear old shoutcast, if any
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		// The dialog opens at the top once the fields are filled; dialog 2 is shown last.
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}  // end method run


	// Store references necessary for the run method to behave properly
	ShowTrackRunnable(final Audio427345 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	private final Audio427345 outer;
	private final AudioItem item;
}
