/*
 * Applies a finished track info lookup to a Radio132121 screen and opens dialog 2. After
 * discarding dialog 3 it calls resetTrackInfo and takes title and description from the item.
 * Artist, album and year come from the TrackInfo, and the shoutcast text is cleared.
 * updateTrackInfoViews and prepareTrackInfoDialog then run before showDialog(2).
 */
package com.fenvetor.virginia;

final class Radio132121TrackInfoCallback implements TrackInfoCallback
{
    final Radio132121 outer;

    final AudioItem item;

    Radio132121TrackInfoCallback(Radio132121 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With a null TrackInfo the three fields become empty strings.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
