/*
 * Receives a TrackInfo result for one AudioItem, copies it into the Radio132122 activity's
 * track-info fields, then shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.fenvetor.virginia;

final class Radio132122TrackInfoCallback implements TrackInfoCallback
{
    final Radio132122 activity;
    final AudioItem item;
    
    Radio132122TrackInfoCallback(Radio132122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetSelection();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, just with blank artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateSelection();
        this.activity.showingTrackInfo = true;
        this.activity.updateLastTrackInfoTime();
        this.activity.showDialog(2);
    }
}
