/*
 * InfoCallback bound to one AudioItem on Audio427341. It closes dialog 3, drops the finished task,
 * fills the trackInfo fields from the item and the TrackInfo, and opens dialog 2. The activity
 * keeps these fields as shared state until the next lookup overwrites them.
 */
package com.lorlero.RuakRuakPikatanmp3;

final class Audio427341TrackInfoCallback implements InfoCallback {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341TrackInfoCallback(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      // Clearing infoTask and pendingItem means the activity no longer refers to this finished
      // lookup.
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      // The title always comes from the item and is never taken from info.
      this.audio.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year to empty strings, so no values from the
      // previous track remain.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The shoutcast text is always cleared, whatever info holds.
      this.audio.trackInfoShoutcast = "";
      // The description also comes from the item, and scroll resets to 0 so dialog 2 opens at its
      // top.
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog so the flag is already true when dialog 2 appears.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
