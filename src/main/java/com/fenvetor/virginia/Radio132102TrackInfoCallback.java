/*
 * Callback that fills Radio132102's track info fields from a finished lookup for one AudioItem and
 * swaps dialog 3 for dialog 2. The title and description come from the item, artist, album and
 * year come from the TrackInfo, and the stream field is always cleared before the display is
 * prepared.
 */
package com.fenvetor.virginia;

final class Radio132102TrackInfoCallback implements TrackInfoCallback {
    final com.fenvetor.virginia.Radio132102 radio;
    final com.fenvetor.virginia.AudioItem item;

    Radio132102TrackInfoCallback(com.fenvetor.virginia.Radio132102 radio, com.fenvetor.virginia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;

        // A null TrackInfo still opens the dialog, with the three tag fields left blank.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfoDisplay();
        this.radio.showingTrackInfo = true;
        this.radio.dismissTrackInfoLoading();
        this.radio.showDialog(2);
    }
}
