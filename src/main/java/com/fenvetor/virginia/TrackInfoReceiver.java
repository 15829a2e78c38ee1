/*
 * Callback that fills the outer Radio132101's track-info fields from a TrackInfo lookup, then
 * shows dialog 2. The title and description always come from the AudioItem. A null info leaves
 * artist, album and year as empty strings rather than null.
 */
package com.fenvetor.virginia;

final class TrackInfoReceiver implements TrackInfoCallback
{
	TrackInfoReceiver(
			final Radio132101 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelSearchToast();

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoSetDisplayedValues();
		outer.showingTrackInfo = true;
		outer.freezePlayPause();
		outer.showDialog(2);
	}

	final Radio132101 outer;
	final AudioItem item;
}
