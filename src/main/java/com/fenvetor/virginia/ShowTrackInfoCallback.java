/*
 * Fills the track info fields of a Radio132111 from a lookup result and the item, then shows the
 * track info dialog; when info is null, artist, album and year are cleared.
 */
package com.fenvetor.virginia;

/* package */ final class ShowTrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Radio132111 radio;

    /* package */ ShowTrackInfoCallback(Radio132111 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: progress dialog
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();

        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The display is updated and the flag set before prepareTrackInfoDialog, so the dialog is
        // prepared from the new values.
        radio.updateTrackInfoDisplay();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        // 2: track info dialog
        radio.showDialog(2);
    }
}
