/*
 * Shows dialog 2 for an item without metadata: it closes dialog 3 and fills only the title and
 * description, blanking the other fields.
 */
package com.fenvetor.virginia;

final class Radio132131TrackInfoRunnable implements Runnable {
    final Radio132131 radio;
    final AudioItem item;

    Radio132131TrackInfoRunnable(Radio132131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike Radio132131TrackInfoCallback, prepareTrackInfoDialog runs here before the fields
        // are assigned, not just before showDialog.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
