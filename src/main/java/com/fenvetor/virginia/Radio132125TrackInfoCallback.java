/*
 * Applies a TrackInfo result for one AudioItem to Radio132125. It removes dialog 3, clears the old
 * track info, sets title, artist, album, year, Shoutcast text and description, refreshes the
 * views, then shows dialog 2. A null TrackInfo gives empty artist, album and year.
 */
package com.fenvetor.virginia;

final class Radio132125TrackInfoCallback implements TrackInfoCallback
{
    final Radio132125 radio;
    final AudioItem item;

    Radio132125TrackInfoCallback(Radio132125 radio132125, AudioItem audioitem)
    {
        radio = radio132125;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if(trackinfo != null)
        {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are set.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
