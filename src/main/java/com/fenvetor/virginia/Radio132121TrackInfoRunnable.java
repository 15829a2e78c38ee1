/*
 * When run, it swaps dialog 3 for dialog 2 on the Radio132121 activity, showing only the item's
 * title and description.
 */
package com.fenvetor.virginia;

/**
 * This fills the same fields as the null-result case in $16, but without any lookup data.
 */
final class Radio132121TrackInfoRunnable implements Runnable
{
    final Radio132121 outer;

    final AudioItem item;

    Radio132121TrackInfoRunnable(Radio132121 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set here, whereas the callback calls
        // it after updateTrackInfoViews.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // These are blanked so values left from an earlier item do not show.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
