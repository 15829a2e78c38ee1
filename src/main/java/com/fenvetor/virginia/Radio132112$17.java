package com.fenvetor.virginia;

/**
 * Shows only the item's title and description; all other track info fields are cleared.
 */
final class Radio132112$17 implements Runnable {
	final Radio132112 radio;
	final AudioItem item;

	Radio132112$17(Radio132112 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but access$5400 is called before any field is
		// set.
		radio.removeDialog(3);
		Radio132112.access$5200(radio);
		Radio132112.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132112.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);            
	}
}
