/*
 * Relays a stream info download for one AudioItem to Radio132106: results go to showTrackInfo, and
 * on error codes -3 or -1 the error string is stored in lastBadHtml.
 */
package com.fenvetor.virginia;

final class Radio132106ResultListener implements StreamInfoTask.DownloadListener
{
	final Radio132106 radio;
	final AudioItem item;

	Radio132106ResultListener(Radio132106 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int error)
	{
		if (error != -3)
		{
			if (error != -1)
			{
				return;
			}
		}
		
		radio.lastBadHtml = result;
	}

}
