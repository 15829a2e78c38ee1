/*
 * Runnable that closes dialog 3, clears the loading state and opens track-info dialog 2, filled
 * with only the item's title and description and with artist, album, year and shoutcast fields
 * blanked.
 */
package com.fenvetor.virginia;

final class EmptyTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Radio132132 radio, AudioItem audioitem)
	{
		this.radio = radio;
		this.item = audioitem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio132132.dismissLoadingState(radio);
		Radio132132.prepareTrackInfoDialog(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio132132.refreshTrackDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio132132 radio;
}
