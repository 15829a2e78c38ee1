/*
 * Shows the track-info dialog for an audio item without any lookup data: the title and description
 * come from the item and every other field is blank.
 */
package com.fenvetor.virginia;

final class TrackInfoRunnable implements Runnable 
{
    final Radio132104 owner;
	final AudioItem item;
	
	TrackInfoRunnable(final Radio132104 radioApp, final AudioItem audioItem)
	{
	    owner = radioApp;
		item = audioItem;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		
		// Unlike TrackInfoCallbackListener, the dialog is prepared before the fields are set;
		// refreshTrackInfo then applies them.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = "";
		
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
		owner.refreshTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
