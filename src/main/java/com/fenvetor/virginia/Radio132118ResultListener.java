/*
 * Routes one item's stream info download back to a Radio132118 screen. Success goes to
 * showTrackInfo with the item. An error with status -3 or -1 keeps the response in lastBadHtml,
 * and other statuses are dropped.
 */
package com.fenvetor.virginia;

// Extract the ShoutCast info.
final class Radio132118ResultListener implements StreamInfoTask.DownloadListener {
	final Radio132118 owner;
	final AudioItem item;

	Radio132118ResultListener(final Radio132118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcast) {
		owner.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError(String response, int status) {
		if (status == -3
				|| status == -1)
			owner.lastBadHtml = response;
	}
}
