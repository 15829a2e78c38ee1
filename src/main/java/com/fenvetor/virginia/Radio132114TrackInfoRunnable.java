/*
 * Fallback for a lookup that produced no data. After removing the loading dialog and calling
 * checkPlayLocally and stopGetTrackThread, it shows the item's title and description with artist,
 * album, year and trackInfoShoutcast blank. It then opens the track info dialog.
 */
package com.fenvetor.virginia;

final class Radio132114TrackInfoRunnable implements Runnable {

	final Radio132114 activity;
	final AudioItem item;

	Radio132114TrackInfoRunnable(Radio132114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Radio132114.TRACK_INFO_LOADING_DIALOG);
		activity.checkPlayLocally();
		activity.stopGetTrackThread();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Radio132114.TRACK_INFO_DIALOG);
	}
}
