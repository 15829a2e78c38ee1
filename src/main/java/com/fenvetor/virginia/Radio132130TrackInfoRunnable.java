package com.fenvetor.virginia;

final class Radio132130TrackInfoRunnable implements Runnable
{
	final Radio132130 radio;
	final AudioItem item;

	Radio132130TrackInfoRunnable(Radio132130 radio2, AudioItem audioItem)
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Same fields as the null-info path of Radio132130TrackInfoCallback, but prepareTrackInfoDialog runs before they
		// are set, not at the end.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
