/*
 * Hands a downloaded stream info result for one item to the radio screen's showTrackInfo. A
 * failure with code -3 or -1 stores the first argument in lastBadHtml, and any other code is
 * ignored.
 */
package com.fenvetor.virginia;

final class Radio132117ResultListener implements StreamInfoTask.DownloadListener {
	final Radio132117 radio;
	final AudioItem item;

	Radio132117ResultListener(Radio132117 radio132117, AudioItem audiitem) {
		radio = radio132117;
		item = audiitem;
	}

	// Accesses members of Radio132117 
	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo) {
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}


}
