package com.fenvetor.virginia;

final class Radio132130$17 implements Runnable
{
	final Radio132130 radio;
	final AudioItem item;

	Radio132130$17(Radio132130 radio2, AudioItem audioItem)
	{
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio132130.access$5200(radio);
		// Same fields as the null-info path of Radio132130$16, but access$5400 runs before they
		// are set, not at the end.
		Radio132130.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio132130.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
