/*
 * Passes downloaded stream info, together with the item, to showTrackInfo. On error codes -3 or -1
 * it keeps the returned string in lastBadHtml and ignores all other codes.
 */
package com.fenvetor.virginia;

final class TrackInfoLookupListener implements
	StreamInfoTask.DownloadListener
{
	final Radio132127 radio;

	final AudioItem item;
	
	TrackInfoLookupListener(Radio132127 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);	
	}

	@Override
	public final void onDownloadError(String str, int i) {
		if (i == -3
				|| i == -1) {
			radio.lastBadHtml = str;
		}
	}
}
