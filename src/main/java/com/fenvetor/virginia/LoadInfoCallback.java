package com.fenvetor.virginia;

/**
 * Radio132099's tag listener for an asset or a remote file: fills the track info fields with the
 * item's title and description and the tags read (blank when none could be read), then replaces
 * the progress dialog with the track info dialog.
 */
final class LoadInfoCallback implements TrackInfoCallback {
  private final Radio132099 outer;
  final AudioItem item;

  LoadInfoCallback(Radio132099 radio132099, AudioItem item) {
      this.outer = radio132099;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
      outer.removeDialog(3);
      // The lookup is over, so a later state save does not start it again.
      outer.trackInfoLoader = null;
      outer.pendingTrackItem = null;
      outer.trackInfoTitle = item.title;
      if (info != null) {
          outer.trackInfoArtist = info.artist;
          outer.trackInfoAlbum = info.album;
          outer.trackInfoYear = info.year;
      }
      else {
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;

      outer.showDialog(2);
  }
}
