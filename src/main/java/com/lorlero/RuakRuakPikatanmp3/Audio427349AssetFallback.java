package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349AssetFallback implements Runnable {
final Audio427342 outer;
    final AudioItem item;

    Audio427349AssetFallback(Audio427342 activity, AudioItem item) {
      outer = activity;
      this.item = item;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoScrollY = 0;
		
		// The item's own title and description are shown with every other field blank.
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
  }
