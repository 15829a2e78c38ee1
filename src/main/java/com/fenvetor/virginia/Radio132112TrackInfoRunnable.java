package com.fenvetor.virginia;

/**
 * Shows only the item's title and description; all other track info fields are cleared.
 */
final class Radio132112TrackInfoRunnable implements Runnable {
	final Radio132112 radio;
	final AudioItem item;

	Radio132112TrackInfoRunnable(Radio132112 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, but prepareTrackInfoDialog is called before any field is
		// set.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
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
