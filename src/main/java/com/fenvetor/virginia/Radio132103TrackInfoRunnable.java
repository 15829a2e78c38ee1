/*
 * Shows dialog 2 for one item with no fetched metadata. Only the item's title and description are
 * kept, and every other field is blanked.
 */
package com.fenvetor.virginia;

final class Radio132103TrackInfoRunnable implements Runnable
{
	final Radio132103 radio;
	final AudioItem item;

	Radio132103TrackInfoRunnable(Radio132103 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		// prepareTrackInfoDialog runs here before the fields are filled, while in
		// Radio132103TrackInfoCallback it runs after them.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
