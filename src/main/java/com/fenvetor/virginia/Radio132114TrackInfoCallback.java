/*
 * Applies a finished track info lookup to the activity. The loading dialog goes and
 * checkPlayLocally runs. The item gives title and description, and the TrackInfo gives artist,
 * album and year, all blank when it is null. updateTrackInfo refreshes the views, and
 * stopGetTrackThread runs with showingTrackInfo already true, just before the track info dialog
 * opens.
 */
package com.fenvetor.virginia;

final class Radio132114TrackInfoCallback implements TrackInfoCallback {

	final Radio132114 activity;
	final AudioItem item;

	Radio132114TrackInfoCallback(Radio132114 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Radio132114.TRACK_INFO_LOADING_DIALOG);
		activity.checkPlayLocally();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.stopGetTrackThread();
		activity.showDialog(Radio132114.TRACK_INFO_DIALOG);
	}
}
