/*
 * Turns a finished track info lookup into the radio screen's info dialog. It removes the loading
 * dialog (3) and calls refreshOptionsMenu. Title and description come from the item, and artist,
 * album and year from the TrackInfo, blank when it is null. It clears trackInfoShoutcast and
 * updates the dialog views. It sets showingTrackInfo, calls unlockOrientation and finally shows
 * dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132116TrackInfoCallback implements TrackInfoCallback {

    private final AudioItem item;
    Radio132116TrackInfoCallback(Radio132116 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
        {
            radio.removeDialog(3);
            radio.refreshOptionsMenu();
            radio.trackInfoTitle = item.title;
            if (info!=null) {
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
            radio.updateTrackInfoDialog();
            radio.showingTrackInfo = true;
            radio.unlockOrientation();
            radio.showDialog(2);
        }

    private final Radio132116 radio;
}
