package com.fenvetor.virginia;

final class Radio132117TrackInfoRunnable implements Runnable {
	final Radio132117 this$0;
	final AudioItem val$item;

	Radio132117TrackInfoRunnable(Radio132117 radio132117, AudioItem audiitem) {
		this$0 = radio132117;
		val$item = audiitem;
	}

	//  Accesses members of Radio132117
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		// Reset comes before the fields are filled. Only the item's title and description are
		// shown, and the other fields are left blank.
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}


}
