/*
 * Fills the owner's track info fields from a finished lookup and opens dialog 2 in place of
 * loading dialog 3. Radio132115's helpers are called as static methods taking the owner.
 * resetTrackInfo runs before the fields are written and refreshTrackInfo after them.
 * prepareTrackInfoDialog runs once showingTrackInfo is true. A null TrackInfo leaves artist, album
 * and year blank, and trackInfoShoutcast is always cleared.
 */
package com.fenvetor.virginia;

final class Radio132115TrackInfoCallback implements TrackInfoCallback {
    final Radio132115 owner;
    final AudioItem item;

    Radio132115TrackInfoCallback(Radio132115 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio132115.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio132115.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio132115.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
