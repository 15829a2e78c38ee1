/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, leaving artist,
 * album and year blank when the result is null. It then refreshes the display and replaces dialog
 * 3 with dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoCallbackListener implements TrackInfoCallback 
{
    final Radio132104 owner;
	final AudioItem item;
	
	TrackInfoCallbackListener(final Radio132104 radioApp, final AudioItem audioItem)
	{
	    owner = radioApp;
		item = audioItem;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInzfo)
	{
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		// The title and description always come from the audio item, never from the lookup result,
		// and the Shoutcast field is blanked in both cases.
		owner.trackInfoTitle = item.title;
		
		if (trackInzfo != null)
		{
            owner.trackInfoArtist = trackInzfo.artist;
			owner.trackInfoAlbum = trackInzfo.album;
			owner.trackInfoYear = trackInzfo.year;
		}
		else
		{
            owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";			
		}
		
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfo();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
