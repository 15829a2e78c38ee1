/*
 * Fallback for a Radio132118 screen that has no track metadata: it discards dialog 3 and opens
 * dialog 2 showing only the item's title and description, with artist, album, year and shoutcast
 * cleared. Here addMasterSubscriptionInfo runs before the fields are set.
 */
package com.fenvetor.virginia;

final class Radio132118TrackInfoRunnable implements Runnable {
	final Radio132118 owner;
	final AudioItem item;

	Radio132118TrackInfoRunnable(final Radio132118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// First hide loading dialog,
		// then show track info dialog.
		owner.removeDialog(3);
		owner.ensureMediaController();
		owner.addMasterSubscriptionInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.makeTrackInfoGlyphs();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
