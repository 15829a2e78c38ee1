package com.fenvetor.virginia;

/***
 * Shows the track info dialog for an item without any looked-up metadata.
 */
final class Radio132133TrackInfoRunnable implements Runnable {
  final Radio132133 outer;
  final AudioItem item;

  /***
   * Creates an instance for showing track info for an {@link AudioItem}.
   *
   * @param radio The owning activity.
   * @param item  The {@link AudioItem} whose info we want.
   */
  Radio132133TrackInfoRunnable(Radio132133 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }  // end constructor

  @Override
  public final void run() {
    // Same result as the metadata callback with no metadata, except that prepareTrackInfoDialog runs before
    // the fields are set.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackTitle = this.item.title;
    // Every field is reset so nothing from a previous item appears.
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = this.item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }  // end run
}  // end inner class Radio132133.17
