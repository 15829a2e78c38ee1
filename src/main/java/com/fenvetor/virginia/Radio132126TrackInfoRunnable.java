/*
 * Fills the radio's track info fields from one audio item, then replaces dialog 3 with dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132126TrackInfoRunnable
   implements Runnable
{
   final AudioItem item;
   final  Radio132126 radio;

   Radio132126TrackInfoRunnable(Radio132126 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      // Only the title and description come from the item. Artist, album, year and stream text are
      // blanked so that values from an earlier track do not remain.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
