/*
 * Callback that removes dialog 3 and fills the activity's track fields from the item and the
 * looked-up TrackInfo. It then calls updateTrackType and shows dialog 2.
 */
package com.fenvetor.virginia;

final class Radio132129TrackInfoCallback implements TrackInfoCallback
{
	private final Radio132129	outer;
	final AudioItem						item;

	Radio132129TrackInfoCallback(Radio132129 radio132129, AudioItem item2)
	{
		outer = radio132129;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		outer.removeDialog(3);
		outer.saveCheckBoxIds();
		outer.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year are set to empty strings rather than left as
		// they were.
		if (ti != null)
		{
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackType();
		outer.showingTrackInfo = true;
		outer.clearPendingActions();

		outer.showDialog(2);
	}
}
