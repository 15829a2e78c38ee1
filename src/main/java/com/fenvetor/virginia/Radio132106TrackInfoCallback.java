/*
 * Handles fetched track info for one AudioItem on Radio132106: it removes dialog 3 and clears the
 * old info, takes title and description from the item and artist, album and year from the result
 * (empty when the result is null), then refreshes the views and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132106TrackInfoCallback implements TrackInfoCallback
{
	final Radio132106 radio;
	final AudioItem item;

	Radio132106TrackInfoCallback(Radio132106 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio132106.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;

		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio132106.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;

		Radio132106.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
