/*
 * Listener that pairs one AudioItem with an HtmlFetchTask on Audio427341. A successful load goes
 * to showTrackInfo with a null third argument. An unparsable or unreadable page leaves its uri in
 * lastBadHtml, where a later failure of either kind overwrites it.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * Listener that hands an HtmlFetchTask result for one item back to Audio427341.
 */
final class Audio427341HtmlInfoCallback implements HtmlFetchTask.Listener {
   final Audio427341 audio;
   final AudioItem item;

   Audio427341HtmlInfoCallback(Audio427341 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.audio.showTrackInfo(this.item, result, null);
   }

   @Override
   public final void onLoadError(String uri, int code) {
      // Only STATUS_UNPARSABLE and STATUS_UNREADABLE record the url. Any other code is ignored.
      if (code == HtmlFetchTask.STATUS_UNPARSABLE || code == HtmlFetchTask.STATUS_UNREADABLE) {
         this.audio.lastBadHtml = uri;
      }
   }
}
