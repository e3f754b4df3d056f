package com.lorlero.RuakRuakPikatanmp3;

/**
 * Listener that hands an HtmlFetchTask result for one item back to Audio427341.
 */
final class Audio427341$16 implements HtmlFetchTask.ResultListener {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341$16(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audio427341.access$3300(this.audio, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 record the message. Any other code is ignored.
      if (code == -3 || code == -1) {
         this.audio.errorMessage = message;
      }
   }
}
