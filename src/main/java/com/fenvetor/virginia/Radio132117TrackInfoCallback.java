package com.fenvetor.virginia;

final class Radio132117TrackInfoCallback implements TrackInfoCallback {
	final Radio132117 this$0;
	final AudioItem val$item;

	Radio132117TrackInfoCallback(Radio132117 radio132117, AudioItem audiitem) {
		this$0 = radio132117;
		val$item = audiitem;
	}

	//  Accesses members of Radio132117
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;

		// A null result shows blank artist, album and year rather than leaving older values.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared for this lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Called after updateTrackInfoViews, so the views already show the fields set above.
		this$0.resetTrackInfo();
		this$0.showDialog(2);
	}


}
