/*
 * Takes looked-up track info and copies its artist, album and year to the owner, or empty strings
 * when the info is null. It also copies the item's title and description, applies the fields and
 * opens dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio132105 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio132105 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissLookupDialog();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is cleared on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDisplay();
        owner.showDialog(2);
    }
}
