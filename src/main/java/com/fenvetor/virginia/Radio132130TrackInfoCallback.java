/*
 * Callback that removes dialog 3, then clears and refills the activity's track fields from the
 * item and the TrackInfo. It refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132130TrackInfoCallback implements TrackInfoCallback
{
	final Radio132130 radio;
	final AudioItem item;

	Radio132130TrackInfoCallback(Radio132130 radio2, AudioItem audioItem)
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year as empty strings.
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
