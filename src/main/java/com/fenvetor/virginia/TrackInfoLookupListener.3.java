/*
 * Sends a lookup result and its item to showTrackInfoDialog; on failure codes -3 and -1 it saves
 * the failing context string as lastCheckedUrl.
 */
package com.fenvetor.virginia;

/* package */ final class TrackInfoLookupListener implements DownloadManager.ResultListener {
    private final Radio132111 radio;
    private final AudioItem item;

    /* package */ TrackInfoLookupListener(Radio132111 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onFailure(String context, int exceptionCode) {
        switch (exceptionCode) {
            case -3:
            case -1:
                radio.lastCheckedUrl = context;
                break;
            // Other failure codes leave lastCheckedUrl unchanged.
            default:
        }
    }
}
