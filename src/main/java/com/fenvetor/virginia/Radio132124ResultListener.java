/*
 * Passes the outcome of a StreamInfoTask download for one AudioItem to Radio132124. On success the
 * ShoutcastInfo goes to showTrackInfo, and on an error the text may be stored in lastBadHtml.
 */
package com.fenvetor.virginia;

final class Radio132124ResultListener implements StreamInfoTask.DownloadListener {
    final Radio132124 radio;
	final AudioItem item;

	Radio132124ResultListener(final Radio132124 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String describeXmitting, int transcode) {
		// only these error codes keep the returned text
		if (transcode == -3 || transcode == -1) {
			radio.lastBadHtml = describeXmitting;
		}
	}
}
