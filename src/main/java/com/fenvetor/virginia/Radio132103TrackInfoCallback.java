/*
 * Takes a TrackInfo result for one item and shows it on the radio. Dialog 3 is removed, the title
 * and description come from the item, and artist, album and year come from the TrackInfo. Dialog 2
 * is then shown with showingTrackInfo set.
 */
package com.fenvetor.virginia;

final class Radio132103TrackInfoCallback implements TrackInfoCallback
{

	final Radio132103 radio;
	final AudioItem item;

	Radio132103TrackInfoCallback(Radio132103 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The Shoutcast text is always blanked on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
