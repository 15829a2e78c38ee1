/*
 * Closes dialog 3 on the given radio and opens dialog 2 for one audio item. The item's title and
 * description go into the radio's track info fields, while artist, album, year and Shoutcast text
 * are blanked. showingTrackInfo is set just before showDialog(2).
 */
package com.fenvetor.virginia;

final class Radio132102TrackInfoRunnable implements Runnable {
    final com.fenvetor.virginia.Radio132102 radio;
    final com.fenvetor.virginia.AudioItem item;

    Radio132102TrackInfoRunnable(com.fenvetor.virginia.Radio132102 radio, com.fenvetor.virginia.AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.dismissTrackInfoLoading();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfoDisplay();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
