package com.fenvetor.virginia;

/**
 * Sets the same fields as Radio132125TrackInfoCallback does when it has no TrackInfo. Here prepareTrackInfoDialog runs
 * before the fields are set rather than after.
 */
final class Radio132125TrackInfoRunnable implements Runnable
{
    final Radio132125 radio;
    final AudioItem item;

    Radio132125TrackInfoRunnable(Radio132125 radio132125, AudioItem audioitem)
    {
        radio = radio132125;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
