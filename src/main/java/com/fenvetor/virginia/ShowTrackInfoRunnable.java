/*
 * Shows the track-info dialog filled only from the audio item: the title and description come from
 * the item, and the artist, album, year and shoutcast fields are blank.
 */
package com.fenvetor.virginia;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio132100 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio132100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio132100.resetTrackInfoState(this.activity);
    // The dialog is prepared before its fields are set; TrackInfoReadyCallback does this after
    // updating the views.
    Radio132100.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio132100.updateTrackInfoViews(this.activity);
    // Set before showDialog, so code reacting to the dialog sees the flag already true.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
