package com.fenvetor.virginia;

/**
 * Same fields as the callback with no track info. Here access$5400 runs before the fields are set
 * rather than after.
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
		Radio132113.access$5200(radio);
		Radio132113.access$5400(radio);
		radio.trackItemName = item.name;
		radio.trackAuthor = "";
		radio.trackAlbum = "";
		radio.trackTitle = "";
		radio.trackLink = "";
		radio.trackItemLink = item.link;
		Radio132113.access$5000(radio);
		radio.trackInfoAvailable = true;
		radio.showDialog(2);	    	
	}

}
