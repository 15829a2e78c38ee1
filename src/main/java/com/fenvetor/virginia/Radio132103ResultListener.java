/*
 * Routes a StreamInfoTask outcome for one AudioItem to Radio132103: metadata goes to showTrackInfo
 * with that item, codes -1 and -3 save the response in lastBadHtml, and other codes are ignored.
 */
package com.fenvetor.virginia;

final class Radio132103ResultListener implements StreamInfoTask.DownloadListener
{
	final Radio132103 radio;
	final AudioItem item;

	Radio132103ResultListener(Radio132103 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String response, int code)
	{
		switch(code)
		{
		case -1:
			/*FALLTHROUGH*/
		case -3:
			radio.lastBadHtml = response;
			break;
		}
	}

}
