/*
 * Download listener that forwards a fetched ShoutcastInfo and its item to showTrackInfoDelayed,
 * and records some failures in lastFailedUrl.
 */
package com.fenvetor.virginia;

final class Radio132130ResultListener implements StreamInfoTask.DownloadListener
{
	final Radio132130 radio;
	final AudioItem item;

	Radio132130ResultListener(Radio132130 radio2, AudioItem audioItem)
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
	{
		radio.showTrackInfoDelayed(item, shoutcastInfo);
	}

	@Override
	public final void onError(String downloadLocation, int downloadResult)
	{
		// Only codes -3 and -1 store the first argument; any other code is ignored.
		if ((downloadResult == -3) || (downloadResult == -1))
		{
			radio.lastFailedUrl = downloadLocation;
		}
	}

}
