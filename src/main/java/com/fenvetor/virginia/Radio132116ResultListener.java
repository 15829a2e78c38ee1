/*
 * Delivers a stream info download for one item to the radio screen's showTrackInfo. On error, only
 * codes -3 and -1 have an effect: they store the first argument in lastBadHtml. Nothing is shown
 * to the user from here.
 */
package com.fenvetor.virginia;

final class Radio132116ResultListener implements StreamInfoTask.DownloadListener {

    private final AudioItem item;
    Radio132116ResultListener(Radio132116 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public void onInfoDownloaded(ShoutcastInfo info) {
	        radio.showTrackInfo(item,info);
		    }

    @Override
    public void onError(String html, int error) {
	        switch (error) {
	        case -3:
	        case -1:
                radio.lastBadHtml = html;
	            break;
		}
	    }

    private final Radio132116 radio;
}
