/*
 * Runnable that shows a track-info dialog for an AudioItem using only the item's own title and
 * description. It removes dialog 3, cancels the search toast, blanks artist, album, year and
 * shoutcast fields, then shows dialog 2.
 */
package com.fenvetor.virginia;

final class TrackInfoApplier implements Runnable
{
	TrackInfoApplier(
			final Radio132101 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelSearchToast();
		outer.freezePlayPause();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoSetDisplayedValues();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio132101 outer;
	final AudioItem item;
}
