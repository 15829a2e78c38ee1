/*
 * Fills a Radio132118 screen's trackInfo fields from a finished lookup and opens dialog 2. Title
 * and description come from the item, artist, album and year come from the TrackInfo, and the
 * shoutcast text is cleared.
 */
package com.fenvetor.virginia;

final class Radio132118TrackInfoCallback implements TrackInfoCallback {
	final Radio132118 owner;
	final AudioItem item;

	Radio132118TrackInfoCallback(final Radio132118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.ensureMediaController();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still overwrites all three fields with empty strings, so values from an
		// earlier track do not remain on the owner.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.makeTrackInfoGlyphs();
		owner.showingTrackInfo = true;
		owner.addMasterSubscriptionInfo();
		owner.showDialog(2);
	}
}
