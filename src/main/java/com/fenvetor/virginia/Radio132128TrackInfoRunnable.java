/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item without looked-up metadata. It
 * takes title and description from the item and blanks artist, album, year and shoutcast.
 */
package com.fenvetor.virginia;

final class Radio132128TrackInfoRunnable implements Runnable {
	
	Radio132128TrackInfoRunnable(final Radio132128 context, final AudioItem audioItem) {
		outer = context;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Radio132128 outer;
	final AudioItem item;
};
