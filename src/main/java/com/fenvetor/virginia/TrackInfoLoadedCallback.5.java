/*
 * Callback that fills the radio's track fields from the item and the loaded info, then refreshes
 * the display and opens track dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio132132 radio, AudioItem audioitem)
	{
		this.radio = radio;
		this.item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio132132.dismissLoadingState(radio);
		radio.trackTitle = item.title;
		// Null info blanks artist, album and year, as in the empty-info path, and the shoutcast
		// field is blank in both cases.
		if (trackinfo != null)
		{
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio132132.refreshTrackDisplay(radio);
		radio.showingTrackInfo = true;
		Radio132132.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
	
	final Radio132132 radio;
}
