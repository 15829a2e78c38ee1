/*
 * Routes one item's stream info download back to a Radio132120 screen. Success opens
 * showTrackInfoDialog. An error with status -3 or -1 stores the text in lastHtml.
 */
package com.fenvetor.virginia;

final class Radio132120ResultListener implements StreamInfoTask.DownloadListener {

	final Radio132120 owner;
	final AudioItem item;
	
	Radio132120ResultListener(Radio132120 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		owner.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String lastHtml, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastHtml = lastHtml;
			return;

		default:
			return;
		}
	}

}
