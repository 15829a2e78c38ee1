package com.fenvetor.virginia;

/**
 * Passes lookup results for the item given at construction back to outer.
 */
final class Radio132128ResultListener implements StreamInfoTask.DownloadListener {
	
	Radio132128ResultListener(final Radio132128 context, final AudioItem audioItem) {
		outer = context;
		item = audioItem;
	}
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo trackInfo) {
		// got trackInfo result
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// error getting track info; only codes -3 and -1 keep the returned text
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		// Any other code leaves the earlier lastBadHtml unchanged.
		outer.lastBadHtml = html;
	}

	final Radio132128 outer;
	final AudioItem item;
};
