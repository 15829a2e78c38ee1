/*
 * Fills Radio132124's info fields for one AudioItem from a TrackInfo result, removes dialog 3 and
 * opens dialog 2. Title and description come from the item, and a null TrackInfo leaves artist,
 * album and year as empty strings.
 */
package com.fenvetor.virginia;

final class Radio132124TrackInfoCallback implements TrackInfoCallback {
    final Radio132124 radio;
    final AudioItem item;

    Radio132124TrackInfoCallback(final Radio132124 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo locationDetails) {
        radio.removeDialog(3);
        radio.clearLoading();
        radio.infoTitle = item.title;
        if (locationDetails != null) {
            radio.infoArtist = locationDetails.artist;
            radio.infoAlbum = locationDetails.album;
            radio.infoYear = locationDetails.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Called once all info fields hold their new values.
        radio.bindInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshDialogState();
        radio.showDialog(2);
    }
}
