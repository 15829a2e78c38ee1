/*
 * Passes one AudioItem's stream-info download result to Radio132113: on success it shows the track
 * info; error codes -3 and -1 store the reason in lastBadHtml, and other codes are ignored.
 */
package com.fenvetor.virginia;

final class Radio132113ResultListener implements StreamInfoTask.DownloadListener {
	final Radio132113 radio;
	final AudioItem item;

	Radio132113ResultListener(Radio132113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String reason, int code) {
		if ((code == -3) ||	(code == -1)) {
			radio.lastBadHtml = reason;
		}
	}	
}
