/*
 * Runnable that closes dialog 3 on Audio427341 and opens dialog 2 for one item with no tag data.
 * It also drops the activity's infoTask and pendingItem references, the same way the callback that
 * has info does.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Fallback with no track info: title and description come from the item, every other field is
 * emptied.
 */
final class Audio427341AssetFallback implements Runnable {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341AssetFallback(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Clears both references before the dialog opens, so the activity holds no finished task or
      // item.
      this.audio.infoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Scroll resets to 0 so dialog 2 starts at its top for this item.
      this.audio.trackInfoScrollY = 0;
      // Set before showDialog, in the same order as the callback that has info.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
