/*
 * Fills the radio's track-info fields from the item and a looked-up TrackInfo, clears the
 * Shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio132108 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio132108 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio132108.access$5200(radio);
		radio.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio132108.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio132108.access$5400(radio);
		radio.showDialog(2);
	}
}
