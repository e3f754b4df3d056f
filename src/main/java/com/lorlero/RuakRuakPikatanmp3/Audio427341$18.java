package com.lorlero.RuakRuakPikatanmp3;

/**
 * Fallback with no track info: title and path come from the item, every other field is emptied.
 */
final class Audio427341$18 implements Runnable {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341$18(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio427341.access$5300(this.audio);
      Audio427341.access$5500(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
      this.audio.trackComment = "";
      this.audio.trackPath = this.item.path;
      Audio427341.access$5100(this.audio);
      // Set before showDialog, in the same order as the callback that has info.
      this.audio.trackInfoShown = true;
      this.audio.showDialog(2);
   }
}
