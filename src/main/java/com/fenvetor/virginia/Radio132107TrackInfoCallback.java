package com.fenvetor.virginia;

/**
 * TrackInfoCallback for an AudioItem: removes the progress dialog, fills in the track info
 * fields from the item and the received {@link TrackInfo}, and shows the player dialog.
 */
final class Radio132107TrackInfoCallback implements TrackInfoCallback
{
	final Radio132107 radio;
	final AudioItem item;

	Radio132107TrackInfoCallback(Radio132107 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.fetchTextualContentTask();
		radio.trackInfoTitle = this.item.title;
		// With null info, the fields are set to empty strings instead of null before
		// applyTrackInfo reads them.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		// All the track info fields are set before they are applied and before dialog 2 is shown.
		radio.applyTrackInfo();
		radio.trackInfoShowing = true;
		radio.startFetchTextualContentTask();
		radio.showDialog(2);
	}
}
