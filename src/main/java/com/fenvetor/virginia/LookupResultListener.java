/*
 * Receives one AudioItem's stream-info download result. Success passes the ShoutcastInfo to
 * outer.showTrackInfo. Error codes -3 and -1 store the HTML in outer.lastBad7Html, and other codes
 * are ignored.
 */
package com.fenvetor.virginia;

final class LookupResultListener implements StreamInfoTask.DownloadListener
{
	LookupResultListener(
			final Radio132101 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(final ShoutcastInfo r) {
		outer.showTrackInfo(item, r);
	}

	@Override
	public final void onError(
			final String html, final int error) {
		switch (error) {
			case -3 :
			case -1 :
				outer.lastBad7Html = html;
		}
	}

	final Radio132101 outer;
	final AudioItem item;
}
