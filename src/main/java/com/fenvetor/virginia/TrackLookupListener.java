package com.fenvetor.virginia;

final class TrackLookupListener implements DownloadManager.ResultListener
{
	final AudioItem item;
	
	TrackLookupListener(Radio132132 radio, AudioItem audioitem)
	{
		this.radio = radio;
		this.item = audioitem;
	}
	
	@Override
	public final void onResult(LookupResult result)
	{
		Radio132132.showTrackInfo(radio, item, result);
	}
	
	@Override
	public final void onFailure(String s, int status)
	{
		// Only statuses -3 and -1 record the response text in lastBadHtml. Other failures are
		// ignored.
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
