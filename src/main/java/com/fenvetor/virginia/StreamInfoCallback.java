package com.fenvetor.virginia;

/**
 * Radio132099's stream listener for one item: shows the stream's status in the track info dialog,
 * and keeps the url of a stream that gave no status page (codes -1 and -3) in lastBadHtml so it is
 * not asked again.
 */
final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
  private final Radio132099 outer;
  final AudioItem item;

  StreamInfoCallback(Radio132099 radio132099, AudioItem item) {
      this.outer = radio132099;
      this.item = item;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo info) {
      outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code) {
      // Code -2 (cancelled) is passing and is not kept.
      if (code == -3 || code == -1) {
          outer.lastBadHtml = url;
      }
  }
}
