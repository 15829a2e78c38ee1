/*
 * Copies a TrackInfo result for one AudioItem into Radio132126's track-info fields, removes dialog
 * 3 and shows dialog 2. The title and description always come from the item, and the Shoutcast
 * field is always emptied.
 */
package com.fenvetor.virginia;

final class Radio132126TrackInfoCallback implements TrackInfoCallback {
   final AudioItem item;
   final Radio132126 radio;

   Radio132126TrackInfoCallback(Radio132126 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      // Null means no details, so artist, album and year become empty strings.
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
