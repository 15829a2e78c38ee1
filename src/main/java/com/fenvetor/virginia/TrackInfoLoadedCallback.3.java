/*
 * Receives looked-up TrackInfo for an item. After the loading dialog is removed, the title and
 * description come from the AudioItem, while artist, album and year come from td.
 */
package com.fenvetor.virginia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio132123 radio;
    final AudioItem item;
    TrackInfoLoadedCallback(Radio132123 r, AudioItem i) {
	   radio = r;
	   item = i;
    }
    @Override
    public final void onTrackInfo(TrackInfo td) {
	   radio.removeDialog(3); // remove loading dialog
	   radio.clearTrackInfo();
	   radio.trackInfoTitle = item.title;
	   // When td is null, artist, album and year fall back to empty strings. The shoutcast field
	   // is always cleared, and the controls are updated after the view is refreshed.
	   if(td != null) {
		  radio.trackInfoArtist = td.artist;
		  radio.trackInfoAlbum = td.album;
		  radio.trackInfoYear = td.year;
	   } else {
		  radio.trackInfoArtist = "";
		  radio.trackInfoAlbum = "";
		  radio.trackInfoYear = "";
	   }
	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = item.description;
	   radio.refreshTrackInfoView();
	   radio.showingTrackInfo = true;
	   radio.updateTrackInfoControls();
	   radio.showDialog(2); // track info dialog
    }
}
