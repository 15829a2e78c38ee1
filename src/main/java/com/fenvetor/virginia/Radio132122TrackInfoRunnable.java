/*
 * Shows dialog 2 for one item without looked-up details: it closes dialog 3, resets the selection,
 * fills title and description, blanks the other fields, then refreshes the selection.
 */
package com.fenvetor.virginia;

final class Radio132122TrackInfoRunnable implements Runnable
{
    final Radio132122 activity;
    final AudioItem item;
    
    Radio132122TrackInfoRunnable(Radio132122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as a null TrackInfo in the callback: only the item's title and description
        // are shown.
        this.activity.removeDialog(3);
        this.activity.resetSelection();
        // Here the last-info time is updated before the fields are filled, not after them as in
        // the callback.
        this.activity.updateLastTrackInfoTime();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateSelection();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
