/*
 * Fallback for a Radio132119 screen that opens dialog 2 with only the item's title and
 * description, clearing the other fields. Unlike the callback, refreshViews runs before the fields
 * change.
 */
package com.fenvetor.virginia;

final class Radio132119TrackInfoRunnable implements Runnable {
	final Radio132119 radio;
	final AudioItem item;
	
	Radio132119TrackInfoRunnable(final Radio132119 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.closeDialog();
		radio.refreshViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.saveCurrentView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		return;
	}
}
