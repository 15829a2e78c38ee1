/*
 * Builds the track info dialog from the item alone when there is no lookup result. The loading
 * dialog (3) is removed, and refreshOptionsMenu and unlockOrientation run before any field is
 * written. Then the item's title and description are set, the other fields are blanked, the views
 * are updated and dialog 2 is shown.
 */
package com.fenvetor.virginia;

final class Radio132116TrackInfoRunnable implements Runnable {

    private final AudioItem item;
    Radio132116TrackInfoRunnable(Radio132116 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public void run()
            {
                radio.removeDialog(3);
                radio.refreshOptionsMenu();
                radio.unlockOrientation();
                radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.updateTrackInfoDialog();
                radio.showingTrackInfo = true;
                radio.showDialog(2);
            }

    private final Radio132116 radio;
}
