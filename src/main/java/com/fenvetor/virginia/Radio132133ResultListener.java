package com.fenvetor.virginia;

/***
 * Receives the result of a stream info download for an {@link AudioItem}.
 */
final class Radio132133ResultListener implements StreamInfoTask.DownloadListener {
  final AudioItem item;
  final Radio132133 outer;

  /***
   * Creates an instance to get stream info.
   *
   * @param radio The owning activity.
   * @param item  The {@link AudioItem} whose info we want.
   */
  Radio132133ResultListener(Radio132133 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }  // end constructor

  /***
   * Handles the "completed" event for a task that downloads station
   * information.
   *
   * @param info  A {@link ShoutcastInfo} object containing
   *              information for the station.
   */
  @Override
  public final void onInfoDownloaded(ShoutcastInfo info) {
    outer.showTrackInfo(this.item, info);
  }  // end onInfoDownloaded

  /***
   * Handles the "failed" event for a task that downloads station information.
   *
   * @param url   The URL from which the information was to be downloaded.
   * @param status  The error status code for the failure.
   */
  @Override
  public final void onError(String url, int status) {
    // Codes -1 and -3 record the URL in lastBadHtml, -2 leaves it unchanged, and any other code is
    // ignored.
    switch (status) {
      case -1:
        outer.lastBadHtml = url;
        break;
      case -2:
        break;  // do nothing
      case -3:
        outer.lastBadHtml = url;
        break;
    }   // end switch
  }  // end onError
}  // end inner class Radio132133.15
