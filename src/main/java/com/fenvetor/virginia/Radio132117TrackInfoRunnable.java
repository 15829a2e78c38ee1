/*
 * Shows the item's own title and description in dialog 2 when no lookup result is available. The
 * loading dialog (3) is removed, and stopRefreshAnimation and resetTrackInfo run before the fields
 * are written. Artist, album, year and trackInfoShoutcast stay blank.
 */
package com.fenvetor.virginia;

final class Radio132117TrackInfoRunnable implements Runnable {
	final Radio132117 radio;
	final AudioItem item;

	Radio132117TrackInfoRunnable(Radio132117 radio132117, AudioItem audiitem) {
		radio = radio132117;
		item = audiitem;
	}

	//  Accesses members of Radio132117
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.resetTrackInfo();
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
