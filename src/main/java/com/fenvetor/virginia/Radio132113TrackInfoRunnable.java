package com.fenvetor.virginia;

/**
 * Same fields as the callback with no track info. Here prepareTrackInfoDialog runs before the
 * fields are set rather than after.
 */
final class Radio132113TrackInfoRunnable implements Runnable {
	final Radio132113 radio;
	final AudioItem item;

	Radio132113TrackInfoRunnable(Radio132113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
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
