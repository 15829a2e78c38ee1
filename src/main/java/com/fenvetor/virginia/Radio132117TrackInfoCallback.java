/*
 * Applies a finished track info lookup. After dropping the loading dialog (3) and calling
 * stopRefreshAnimation, it fills title and description from the item. Artist, album and year come
 * from the TrackInfo, or are blanked when it is null. resetTrackInfo runs last here, after the
 * views are updated and just before dialog 2 opens.
 */
package com.fenvetor.virginia;

final class Radio132117TrackInfoCallback implements TrackInfoCallback {
	final Radio132117 radio;
	final AudioItem item;

	Radio132117TrackInfoCallback(Radio132117 radio132117, AudioItem audiitem) {
		radio = radio132117;
		item = audiitem;
	}

	//  Accesses members of Radio132117
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;

		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfo();
		radio.showDialog(2);
	}


}
