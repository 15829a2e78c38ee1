package com.fenvetor.virginia;

/**
 * Callback for a StreamInfoTask for an AudioItem. When the stream info arrives, shows the
 * track info for this AudioItem; for the results -3 and -1, the URL is stored in
 * lastCheckedUrl.
 */
final class Radio132107ResultListener implements StreamInfoTask.DownloadListener
{
	final Radio132107 radio;
	final AudioItem item;

	Radio132107ResultListener(Radio132107 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		// The track info is shown only after the stream info has arrived, and the
		// ShoutcastInfo is passed on to it.
		radio.showTrackInfo(this.item, info);

	}

	@Override
	public final void onError(String path, int result) {
		// Any other result code leaves lastCheckedUrl as it was.
		if (result != -3 && result != -1) {
			return;
		}
		radio.lastCheckedUrl = path;
	}
}
