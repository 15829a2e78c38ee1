/*
 * Download listener that hands a fetched ShoutcastInfo, with the item it was built for, to the
 * activity's showTrackInfoDialog.
 */
package com.fenvetor.virginia;

final class Radio132129ResultListener implements StreamInfoTask.DownloadListener
{
	private final Radio132129	outer;
	final AudioItem						item;

	Radio132129ResultListener(Radio132129 radio132129, AudioItem item2)
	{
		this.outer = radio132129;
		this.item = item2;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfoDialog(item, shoutcastInfo);
	}

	/**
	 * Other codes leave lastBadHtml holding whatever value it had before.
	 */
	@Override
	public final void onError(String html, int secs)
	{
		// Only the responses for codes -3 and -1 are kept.
		if (secs == -3 || secs == -1)
			outer.lastBadHtml = html;
	}
}
