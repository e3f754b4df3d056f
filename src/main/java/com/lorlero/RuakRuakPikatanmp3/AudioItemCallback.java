package com.lorlero.RuakRuakPikatanmp3;

/*
*	Passes the results of a track info task on to the activity.
*/
final class AudioItemCallback implements HtmlFetchTask.Listener
{

	/* (non-Javadoc)
	 * @see com.lorlero.RuakRuakPikatanmp3.HtmlFetchTask.Listener#onLoadError
	 * (java.lang.String, int)
	 */
	@Override
	public final void onLoadError(final String html, final int error)
	{
		// Keep the received stream uri for these two error codes
		if ((error == HtmlFetchTask.STATUS_UNPARSABLE) || (error == HtmlFetchTask.STATUS_UNREADABLE))
			outer.lastBadHtml = html;
	}  // end method onLoadError

	/*
	 *	Stores reference to enclosing activity and item associated with this callback
	 */
	AudioItemCallback(final Audio427345 activity, final AudioItem item)
	{
		outer = activity;
		this.item = item;
	}



	@Override
	public final void onLoaded(final LoadResult result)
	{
		// Passes the item this callback was made for, so the activity can tell which request
		// finished.
		outer.showTrackInfo(item, result);
	}

	/**
	 * Held so onLoadError can store the HTML on the activity.
	 */
	private final Audio427345 outer;
	
	private final AudioItem item;
}
