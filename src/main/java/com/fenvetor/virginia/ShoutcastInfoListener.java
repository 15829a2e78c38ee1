package com.fenvetor.virginia;

import com.fenvetor.virginia.StreamInfoTask.DownloadListener;

/**
 * Passes looked-up stream info on to the activity and keeps the returned text of some failed lookups
 * 
 */
final class ShoutcastInfoListener implements DownloadListener
{
	final Radio132110 radio;
	final AudioItem item;

	ShoutcastInfoListener(Radio132110 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo result)
	{
		radio.showTrackInfo(item, result);
	}		

	/**
	 * Any other status leaves lastBadHtml as it was, so it may still hold text from an earlier
	 * failure.
	 */
	@Override
	public final void onError(String result, int status)
	{	    				
		// Only error codes -3 and -1 keep the returned text
		switch (status)
		{
		case -3:
			// Fall through
		case -1:
			radio.lastBadHtml = result;
		}

	}

}
