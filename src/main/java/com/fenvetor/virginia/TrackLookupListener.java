/*
 * Listener that passes downloaded stream info to showTrackInfo for its item.
 */
package com.fenvetor.virginia;

final class TrackLookupListener implements StreamInfoTask.DownloadListener
{
	final AudioItem item;
	
	TrackLookupListener(Radio132132 radio, AudioItem audioitem)
	{
		this.radio = radio;
		this.item = audioitem;
	}
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo result)
	{
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String s, int status)
	{
		// Only statuses -3 and -1 keep the error string in lastBadHtml. Any other error is ignored
		// and no dialog or toast follows from here.
		if (status != -3 && status != -1)
		{
			return;
		} else
		{
			radio.lastBadHtml = s;
			return;
		}
	}
	
	final Radio132132 radio;
}
