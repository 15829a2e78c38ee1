package com.fenvetor.virginia;

/**
 * A null trackInfo blanks artist, album and year, so no values from a previous track remain.
 * The shoutcast text is always cleared. The flag is set only after every field is filled.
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
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
