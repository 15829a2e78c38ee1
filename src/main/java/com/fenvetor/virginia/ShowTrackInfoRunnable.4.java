/*
 * Shows the track info dialog with only the item's title and description, clearing the artist,
 * album, year and stream fields.
 */
package com.fenvetor.virginia;

/* package */ final class ShowTrackInfoRunnable implements Runnable {
    private final Radio132111 radio;
    private final AudioItem item;

    /* package */ ShowTrackInfoRunnable(Radio132111 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        // Unlike ShowTrackInfoCallback, this prepares the dialog before the fields are filled.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoDisplay();

        radio.showingTrackInfo = true;

        // 2: track info dialog
        radio.showDialog(2);
    }
}
