/*
 * Fills the track-info fields from a TrackInfo result, with the title and description from the
 * item, then shows dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Radio132100 activity;
  final AudioItem item;

  TrackInfoReadyCallback(Radio132100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Radio132100.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;

    // A null result leaves artist, album and year as empty strings, so the views show blanks
    // instead of earlier values.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio132100.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // Prepared after the views are updated, the reverse of the order in ShowTrackInfoRunnable.
    Radio132100.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
