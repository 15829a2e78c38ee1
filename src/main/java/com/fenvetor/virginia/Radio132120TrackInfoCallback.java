/*
 * Takes one lookup result for a fixed item and moves the Radio132120 activity from dialog 3 to
 * dialog 2, filling the trackInfo fields from the item and the result.
 */
package com.fenvetor.virginia;

final class Radio132120TrackInfoCallback implements TrackInfoCallback {

	final Radio132120 owner;
	final AudioItem item;
	
	Radio132120TrackInfoCallback(Radio132120 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item do not
		// linger.
		if (aTrackInfo != null) {
			owner.trackInfoArtist = aTrackInfo.artist;
			owner.trackInfoAlbum = aTrackInfo.album;
			owner.trackInfoYear = aTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoHandlers();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDisplay();
		owner.showDialog(2);
	}

}
