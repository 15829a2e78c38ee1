/*
 * With no lookup result, this swaps dialog 3 for dialog 2, showing only the item's title and
 * description with every other field blanked.
 */
package com.fenvetor.virginia;

final class Radio132120TrackInfoRunnable implements Runnable {

	final Radio132120 owner;
	final AudioItem item;
	
	Radio132120TrackInfoRunnable(Radio132120 aOwner, AudioItem aItem) {
		owner = aOwner;
		item = aItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Called before the fields are set, unlike in the callback.
		owner.updateTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoHandlers();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
