/*
 * Routes the outcome of a stream info download back to its Radio132109, showing received info for
 * the bound item or recording certain failed URLs.
 */
package com.fenvetor.virginia;

final class Radio132109ResultListener
  implements StreamInfoTask.DownloadListener
{
  final Radio132109 radio;
  final AudioItem item;

  Radio132109ResultListener(Radio132109 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the URL; any other code leaves lastBadUrl unchanged.
    if ((code == -3) || (code == -1))
      this.radio.lastBadUrl = url;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
