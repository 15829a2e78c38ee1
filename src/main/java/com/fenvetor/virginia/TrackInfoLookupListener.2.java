/*
 * Passes Shoutcast stream info for an item on to the radio; on errors -3 or -1 it keeps the
 * returned text in radio.lastBadHtml, and other error codes are dropped.
 */
package com.fenvetor.virginia;

final class TrackInfoLookupListener implements StreamInfoTask.DownloadListener {
	final Radio132108 radio;
	final AudioItem item;

	TrackInfoLookupListener(Radio132108 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Radio132108.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String result, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;
		}
	}
}
