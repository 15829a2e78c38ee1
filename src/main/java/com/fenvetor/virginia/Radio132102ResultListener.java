/*
 * Passes the result of a StreamInfoTask for one AudioItem back to Radio132102: downloaded metadata
 * goes to showTrackInfo together with that item, and error codes -3 and -1 store the html in
 * lastBadHtml.
 */
package com.fenvetor.virginia;

final class Radio132102ResultListener implements StreamInfoTask.DownloadListener {
    final com.fenvetor.virginia.Radio132102 radio;
    final com.fenvetor.virginia.AudioItem item;

    Radio132102ResultListener(com.fenvetor.virginia.Radio132102 radio, com.fenvetor.virginia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo radioInfo) {
        this.radio.showTrackInfo(this.item, radioInfo);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                // Both cases fall through into the empty default, so every other error code is
                // dropped.
                this.radio.lastBadHtml = html;
            default:
        }
    }
}
