/*
 * Fills Radio132127's track-info fields from a loaded TrackInfo plus the AudioItem's title and
 * description, then refreshes the views and shows dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoLoadedCallback implements
		TrackInfoCallback
{
	final Radio132127 radio;

	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio132127 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		radio.hideTrackInfoProgress();

		radio.trackInfoTitle = item.title; 
		
		// A null result is treated as having no data: artist, album and year become empty strings
		// instead of keeping old values.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
