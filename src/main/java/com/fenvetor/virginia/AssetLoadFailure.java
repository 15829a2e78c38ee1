package com.fenvetor.virginia;

/**
 * Posted by Radio132099 when an asset can't be opened: shows the track info dialog with only the
 * item's own title and description.
 */
final class AssetLoadFailure implements Runnable {
  private final Radio132099 outer;
  final AudioItem item;

  AssetLoadFailure(Radio132099 radio132099, AudioItem item) {
      this.outer = radio132099;
      this.item = item;
  }

  @Override
  public final void run() {
      outer.removeDialog(3);
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;

      outer.showDialog(2);
  }
}
