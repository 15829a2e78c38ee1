/*
 * Shows track info built only from the AudioItem when no details are available. The title and
 * description come from the item, the other fields are cleared to empty strings, and then the view
 * is refreshed and dialog 2 opens.
 */
package com.fenvetor.virginia;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio132123 radio;
    final AudioItem item;
    TrackInfoFallbackRunnable(Radio132123 r, AudioItem i) {
	   radio = r;
	   item = i;
    }
    @Override
    public final void run() {
	   radio.removeDialog(3); // remove loading dialog
	   radio.clearTrackInfo();
	   // The controls are updated here, before the fields below are set, and no second update
	   // follows.
	   radio.updateTrackInfoControls();
	   radio.trackInfoTitle = item.title;
	   radio.trackInfoArtist = "";
	   radio.trackInfoAlbum = "";
	   radio.trackInfoYear = "";
	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = item.description;
	   radio.refreshTrackInfoView();
	   radio.showingTrackInfo = true;
	   radio.showDialog(2); // track info dialog
    }
}
