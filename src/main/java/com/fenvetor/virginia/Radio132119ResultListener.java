/*
 * Routes one item's stream info download back to a Radio132119 screen. Success goes to
 * showTrackInfo. An error with code -3 or -1 stores the current text in lastHtml, and other codes
 * change nothing.
 */
package com.fenvetor.virginia;

final class Radio132119ResultListener implements StreamInfoTask.DownloadListener {
	final Radio132119 radio;
	final AudioItem item;
	
	Radio132119ResultListener(final Radio132119 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String currentHtml, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastHtml = currentHtml;
		}
		
		return;
	}
	
	@Override
	public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
		
		return;
	}
}
