/*
 * Passes a StreamInfoTask result for one AudioItem to Radio132126. A ShoutcastInfo goes to
 * showTrackInfo, and error text may go to lastBadHtml.
 */
package com.fenvetor.virginia;

final class Radio132126ResultListener implements StreamInfoTask.DownloadListener
{
   final Radio132126 radio;
   final AudioItem item;

   Radio132126ResultListener(Radio132126 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onInfoDownloaded(ShoutcastInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      // Both -3 and -1 fall through to the store, and any other code does nothing.
      case -1:
         this.radio.lastBadHtml = html;
      default:
      }
   }
}
