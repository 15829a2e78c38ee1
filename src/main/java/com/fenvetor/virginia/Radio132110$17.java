package com.fenvetor.virginia;

/**
 * Shows the track info dialog with only the title and description of the item itself
 * 
 */
final class TrackInfoFallbackRunnable implements Runnable
{

	final Radio132110 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio132110 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Remove the 'loading track info' dialog, prepare and show a track info dialog
		radio.removeDialog(3);
		radio.resetTrackInfoFields();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Empty strings rather than null fill every field the item has no data for. Only the title
		// and description come from the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
