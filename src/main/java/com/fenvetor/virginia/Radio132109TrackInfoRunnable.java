/*
 * Shows the track info dialog for an item when there is no lookup result. It removes the loading
 * dialog (3), takes title and description from the item, blanks artist, album, year and
 * trackInfoShoutcast, then shows dialog 2. Unlike the callback, prepareTrackInfoDialog runs before
 * any field is written.
 */
package com.fenvetor.virginia;

final class Radio132109TrackInfoRunnable
  implements Runnable
{
  final Radio132109 radio;
  final AudioItem item;

  Radio132109TrackInfoRunnable(Radio132109 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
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
