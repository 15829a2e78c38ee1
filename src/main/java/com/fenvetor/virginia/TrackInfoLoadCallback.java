package com.fenvetor.virginia;

/**
 * Sets up and shows the TrackInfo Dialog
 * 
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{

	final Radio132110 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio132110 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null trackInfo is allowed and gives empty artist, album and year instead of null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Remove the 'loading track info' dialog
		radio.removeDialog(3);
		
		// Set track info members
		radio.resetTrackInfoFields();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Refresh the track info fields and show the dialog
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
