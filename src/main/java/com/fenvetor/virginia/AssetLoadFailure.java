package com.fenvetor.virginia;

/**
 * Posted by Radio132099 when an asset can't be opened: shows the track info dialog with only the
 * item's own title and description, as a tag lookup that read none does.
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
      // The same dialog as a tag lookup that read no tags.
      new LoadInfoCallback(outer, item).onTrackInfo(null);
  }
}
