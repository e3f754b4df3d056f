package com.lorlero.RuakRuakPikatanmp3;

final class Audio427349$18 implements Runnable {
final Audio427349 outer;
    final AudioItem item;

    Audio427349$18(Audio427349 audio427349, AudioItem audioitem) {
      outer = audio427349;
      item = audioitem;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
		
		// The views are reset first, then the item's own title and description are shown with
		// every other field blank.
		outer.resetTrackInfoViews();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
  }
