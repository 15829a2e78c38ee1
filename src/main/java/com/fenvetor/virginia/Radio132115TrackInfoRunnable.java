/*
 * Shows a track info dialog built only from the item, for when no lookup result exists. Dialog 3
 * is removed and the static helpers reset and prepare the dialog first. Then the fields are set,
 * with artist, album, year and trackInfoShoutcast blank, and dialog 2 opens.
 */
package com.fenvetor.virginia;

final class Radio132115TrackInfoRunnable implements Runnable {
    final Radio132115 owner;
    final AudioItem item;

    Radio132115TrackInfoRunnable(Radio132115 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio132115.resetTrackInfo(owner);
        Radio132115.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio132115.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
