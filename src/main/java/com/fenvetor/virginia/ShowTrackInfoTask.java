/*
 * Runnable that shows Radio132127's track-info dialog using only the AudioItem's title and
 * description, emptying the artist, album, year and shoutcast fields.
 */
package com.fenvetor.virginia;

final class ShowTrackInfoTask implements
	Runnable
{
	final Radio132127 radio;
	
	final AudioItem item;
	
	ShowTrackInfoTask(Radio132127 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.hideTrackInfoProgress();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title; 
		
		// Emptied so that values from an earlier track are not shown.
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
