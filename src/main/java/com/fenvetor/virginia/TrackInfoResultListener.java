/*
 * Sends a stream-info download result to the owner: on success it shows track info for the item,
 * and on error it only records the page text.
 */
package com.fenvetor.virginia;

import com.fenvetor.virginia.StreamInfoTask.DownloadListener;

final class TrackInfoResultListener implements DownloadListener {
    final Radio132105 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio132105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int method) {
        // Only error codes -3 and -1 keep the received page text.
        if ((method == -3) ||
                (method == -1)) {
            // Any other code leaves lastBadHtml holding its earlier value.
            owner.lastBadHtml = html;
        }
    }
}
