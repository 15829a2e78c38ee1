package com.fenvetor.virginia;

final class Radio132131$17 implements Runnable {
    final Radio132131 radio;
    final AudioItem item;

    Radio132131$17(Radio132131 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio132131.access$5200(radio);
        Radio132131.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio132131.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
