/*
 * Runnable that removes dialog 3 and shows dialog 2 with the item's title and description, and
 * with blank artist, album, year and shoutcast.
 */
package com.fenvetor.virginia;

final class Radio132129TrackInfoRunnable implements Runnable 
{
	private final Radio132129	outer;
	final AudioItem item;
	
	Radio132129TrackInfoRunnable(Radio132129 radio132129,AudioItem item)
	{
		outer=radio132129;
		this.item=item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.saveCheckBoxIds();
		// Called here before the fields are filled.
		outer.clearPendingActions();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackType();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
