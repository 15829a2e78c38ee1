package com.fenvetor.virginia;

final class Radio132131$16 implements TrackInfoCallback {
    final Radio132131 radio;
    final AudioItem item;

    Radio132131$16(Radio132131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // All fields are set before showDialog(2) so the dialog reads this track's values.
        radio.removeDialog(3);
        Radio132131.access$5200(radio);
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132131.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio132131.access$5400(radio);
        radio.showDialog(2);
    }
}
