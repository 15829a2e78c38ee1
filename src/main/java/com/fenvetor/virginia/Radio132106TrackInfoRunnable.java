/*
 * Shows Radio132106's track info from an AudioItem alone, with no lookup result: it removes dialog
 * 3, takes title and description from the item, empties artist, album, year and stream text,
 * refreshes the views and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132106TrackInfoRunnable implements Runnable
{
	final Radio132106 radio;
	final AudioItem item;

	Radio132106TrackInfoRunnable(Radio132106 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public void run()
	{
		radio.removeDialog(3);
		
		Radio132106.clearTrackInfo(radio);
		
		Radio132106.prepareTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio132106.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
