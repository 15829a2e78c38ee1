package com.fenvetor.virginia;

/**
 * Sets the same fields as Radio132125$16 does when it has no TrackInfo. Here access$5400 runs
 * before the fields are set rather than after.
 */
final class Radio132125$17 implements Runnable
{
    final Radio132125 radio;
    final AudioItem item;

    Radio132125$17(Radio132125 radio132125, AudioItem audioitem)
    {
        radio = radio132125;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio132125.access$5200(this.radio);
        Radio132125.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio132125.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
