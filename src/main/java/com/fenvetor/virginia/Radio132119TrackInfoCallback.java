/*
 * Applies a finished track info lookup to a Radio132119 screen and opens dialog 2. Title and
 * description come from the item. Artist, album and year come from the TrackInfo, or become empty
 * strings when it is null, so no earlier values remain. saveCurrentView runs after the fields are
 * set, and refreshViews runs just before the dialog.
 */
package com.fenvetor.virginia;

final class Radio132119TrackInfoCallback implements TrackInfoCallback {
	final Radio132119 radio;
	final AudioItem item;
	
	Radio132119TrackInfoCallback(final Radio132119 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.closeDialog();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.saveCurrentView();
		radio.showingTrackInfo = true;
		radio.refreshViews();
		radio.showDialog(2);

		return;
	}

}
