package com.fenvetor.virginia;

/**
 * A null trackInfo blanks author, album and title, so no values from a previous track remain.
 * trackLink is always cleared. The flag is set only after every field is filled.
 */
final class Radio132113TrackInfoCallback implements TrackInfoCallback {
	final Radio132113 radio;
	final AudioItem item;

	Radio132113TrackInfoCallback(Radio132113 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio132113.access$5200(radio);
		radio.trackItemName = item.name;
		if (trackInfo != null) {
			radio.trackAuthor = trackInfo.author;
			radio.trackAlbum = trackInfo.album;
			radio.trackTitle = trackInfo.title;
		}
		else {
			radio.trackAuthor = "";
			radio.trackAlbum = "";
			radio.trackTitle = "";
		}
		radio.trackLink = "";
		radio.trackItemLink = item.link;
		Radio132113.access$5000(radio);
		radio.trackInfoAvailable = true;
		Radio132113.access$5400(radio);
		radio.showDialog(2);
	}
}
