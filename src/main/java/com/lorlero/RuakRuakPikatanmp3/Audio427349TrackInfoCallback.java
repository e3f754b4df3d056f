package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349TrackInfoCallback implements InfoCallback {
final Audio427342 outer;
    final AudioItem item;

    Audio427349TrackInfoCallback(Audio427342 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoTitle = item.title;
		
		// A null info still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
  }
