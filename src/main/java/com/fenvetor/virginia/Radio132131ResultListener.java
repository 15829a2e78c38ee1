/*
 * Download listener that forwards a fetched ShoutcastInfo and its item to showTrackInfo. On
 * failure it stores the returned text in lastBadHtml, for codes -3 and -1 only.
 */
package com.fenvetor.virginia;

final class Radio132131ResultListener implements StreamInfoTask.DownloadListener {
    final Radio132131 radio;
    final AudioItem item;

    Radio132131ResultListener(Radio132131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int error_code) {
        if(error_code == -3 || error_code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
