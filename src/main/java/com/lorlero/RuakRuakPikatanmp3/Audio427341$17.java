package com.lorlero.RuakRuakPikatanmp3;

final class Audio427341$17 implements InfoCallback {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341$17(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio427341.access$5300(this.audio);
      this.audio.trackTitle = this.item.title;
      // A null info clears artist, album and genre to empty strings, so no values from the
      // previous track remain.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackGenre = info.genre;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackGenre = "";
      }

      // The comment is always cleared, whatever info holds.
      this.audio.trackComment = "";
      this.audio.trackPath = this.item.path;
      Audio427341.access$5100(this.audio);
      // Set before showDialog so the flag is already true when dialog 2 appears.
      this.audio.trackInfoShown = true;
      Audio427341.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
