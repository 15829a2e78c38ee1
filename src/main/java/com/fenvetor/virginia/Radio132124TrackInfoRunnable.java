/*
 * Opens Radio132124's dialog 2 for one AudioItem without any TrackInfo, setting the same fields as
 * the callback's null case from only the item's title and description.
 */
package com.fenvetor.virginia;

final class Radio132124TrackInfoRunnable implements Runnable {
    final Radio132124 radio;
    final AudioItem item;

    Radio132124TrackInfoRunnable(final Radio132124 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearLoading();
        // Unlike the callback, this runs before the fields are set.
        radio.refreshDialogState();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.bindInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
