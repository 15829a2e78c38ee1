package com.fenvetor.virginia;

/**
 * Run when no track info could be obtained. Removes the progress dialog, fills the track info
 * fields from the AudioItem alone and shows the player dialog.
 */
final class Radio132107TrackInfoRunnable implements Runnable
{
	final Radio132107 radio;
	final AudioItem item;

	Radio132107TrackInfoRunnable(Radio132107 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.fetchTextualContentTask();
		// Unlike the TrackInfoCallback path, this starts before the track info fields are filled
		// in.
		radio.startFetchTextualContentTask();
		radio.trackInfoTitle = this.item.title;
		// With no TrackInfo, these fields are cleared to empty strings instead of null.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.applyTrackInfo();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
