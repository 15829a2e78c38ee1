/*
 * Receives the result of a track info lookup for one AudioItem and loads it into the radio
 * screen's track info fields. It then swaps the loading dialog (3) for the info dialog (2). Title
 * and description always come from the item. Artist, album and year come from the TrackInfo, or
 * are blanked when it is null. trackInfoShoutcast is cleared.
 */
package com.fenvetor.virginia;

final class Radio132109TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio132109 radio;
  final AudioItem item;

  Radio132109TrackInfoCallback(Radio132109 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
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
