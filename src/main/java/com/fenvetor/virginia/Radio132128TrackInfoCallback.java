/*
 * Callback that, when track info is delivered, removes dialog 3 and refills the activity's track
 * fields from the item and the result. It then refreshes the views and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132128TrackInfoCallback implements TrackInfoCallback {
	
	Radio132128TrackInfoCallback(final Radio132128 context, final AudioItem audioItem) {
		outer = context;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// got track info
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			// update artist and album
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// blank artist and album
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Radio132128 outer;
	final AudioItem item;
};
