/*
 * Takes a TrackInfo result for the item captured at construction, closes dialog 3, copies title,
 * artist, album, year and description into radio's track fields, then shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132131TrackInfoCallback implements TrackInfoCallback {
    final Radio132131 radio;
    final AudioItem item;

    Radio132131TrackInfoCallback(Radio132131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // All fields are set before showDialog(2) so the dialog reads this track's values.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so these fields are assigned
        // for this item either way.
        if(track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // On this path the Shoutcast field is always blank.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
