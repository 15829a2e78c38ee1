package com.fenvetor.virginia;

// Receives the result of a stream info lookup for an audio item.
final class TrackInfoLookupListener implements StreamInfoTask.DownloadListener {
    final Radio132123 radio;
    final AudioItem item;
    TrackInfoLookupListener(Radio132123 r, AudioItem i) {
	   radio = r;
	   item = i;
    }
    @Override
    public final void onInfoDownloaded(ShoutcastInfo s) {
	   radio.showTrackInfo(item, s);
    }
    @Override
    public final void onError(String result, int statusCode) {
	   // Only status codes -3 and -1 keep the returned text. Other errors are ignored.
	   if(statusCode == -3 ||
	       statusCode == -1) {
		  radio.lastHtml = result;
	   }
    }
}
