/*
 * Shows track info built only from the item's title and description: it closes dialog 3 and the
 * lookup dialog, clears the other fields, applies them and opens dialog 2.
 */
package com.fenvetor.virginia;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio132105 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio132105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLookupDialog();
        owner.resetTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        // These are cleared to empty strings so that values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
