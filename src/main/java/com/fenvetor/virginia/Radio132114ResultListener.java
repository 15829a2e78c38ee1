/*
 * Passes a stream info download result for one item to the activity's showTrackInfo. On failure
 * the switch relies on fall-through, so codes -3 and -1 share the same store. The empty default
 * covers every other code, which leaves the activity untouched.
 */
package com.fenvetor.virginia;

final class Radio132114ResultListener implements StreamInfoTask.DownloadListener {

	final Radio132114 activity;
	final AudioItem item;

	Radio132114ResultListener(Radio132114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo si) {
		activity.showTrackInfo(item, si);
	}

	@SuppressWarnings("fallthrough")
	@Override
	public final void onError(String html, int responseCode) {
		// only these two error codes keep the returned html
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
		default:
		}
	}
}
