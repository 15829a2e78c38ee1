package com.fenvetor.virginia;

/***
 * Callback that shows the track info dialog for an item once its metadata
 * (like artist and album) has been looked up.
 */
final class Radio132133TrackInfoCallback implements TrackInfoCallback {
  final Radio132133 outer;
  final AudioItem item;

  /***
   * Creates an instance for getting track info for an item.
   *
   * @param radio The owning activity.
   * @param item  The {@link AudioItem} whose info we want.
   */
  Radio132133TrackInfoCallback(Radio132133 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }  // end constructor

  @Override
  public final void onTrackInfo(TrackInfo metadata) {
    // Removes dialog 3 before dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = this.item.title;
    // Null metadata gives empty strings, so the track fields are never null here.
    if (metadata != null) {
      outer.trackArtist = metadata.artist;
      outer.trackAlbum = metadata.album;
      outer.trackYear = metadata.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // Cleared so no value from a previously shown item carries over into this dialog.
    outer.trackShoutcast = "";
    outer.trackDescription = this.item.description;
    outer.updateTrackInfoViews();
    // The flag is set before showDialog(2).
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }  // end onTrackInfo

}  // end inner class Radio132133.16
