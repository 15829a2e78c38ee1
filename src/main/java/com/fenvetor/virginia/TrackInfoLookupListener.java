/*
 * Forwards found shoutcast info to Radio132100.showTrackInfo, and keeps the message for two error
 * codes.
 */
package com.fenvetor.virginia;

final class TrackInfoLookupListener implements DownloadListener
{
  final Radio132100 activity;
  final AudioItem item;

  TrackInfoLookupListener(Radio132100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    Radio132100.showTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    // Only codes -3 and -1 store the message in lastBadHtml; any other code is dropped without
    // effect.
    case -3:
    case -1:
      this.activity.lastBadHtml = message;
      break;
    }
  }
}
