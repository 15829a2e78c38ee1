/*
 * Passes downloaded Shoutcast info for one audio item to the owner, and keeps the returned HTML
 * when the error code is -3 or -1.
 */
package com.fenvetor.virginia;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener 
{
    final Radio132104 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Radio132104 radioApp, final AudioItem audioItem)
	{
	    owner = radioApp;
		item = audioItem;
	}
	
	
	@Override
	public final void onInfoDownloaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errCode) 
	{
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        switch(errCode)
        {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
	}
}
