/*
 * Turns the outcome of a track info lookup into the radio screen's dialog. It removes the loading
 * dialog (3) and resets the track info, then fills the fields from the item and from the
 * TrackInfo. Artist, album and year are blanked when the result is null. Finally it refreshes the
 * views and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132112TrackInfoCallback implements TrackInfoCallback {
	final Radio132112 radio;
	final AudioItem item;

	Radio132112TrackInfoCallback(Radio132112 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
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
		// The flag is set before prepareTrackInfoDialog is called and before the dialog is shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();

		radio.showDialog(2);
	}
}
