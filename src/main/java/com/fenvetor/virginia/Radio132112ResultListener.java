/*
 * Bridges a stream info download for one item to the radio screen. A successful result is passed
 * to showTrackInfo together with that item. An error shows nothing here and can only update
 * lastFailedUrl.
 */
package com.fenvetor.virginia;

final class Radio132112ResultListener implements StreamInfoTask.DownloadListener {
	final Radio132112 radio;
	final AudioItem item;

	Radio132112ResultListener(Radio132112 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL
		if (error == -3 || error == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
