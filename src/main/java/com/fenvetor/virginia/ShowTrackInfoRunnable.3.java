/*
 * Shows track info for an item from its own title and description alone: artist, album, year and
 * Shoutcast text are blanked, dialog 3 is removed and dialog 2 is shown.
 */
package com.fenvetor.virginia;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio132108 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio132108 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio132108.access$5200(radio);
		Radio132108.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio132108.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
