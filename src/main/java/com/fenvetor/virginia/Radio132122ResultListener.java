/*
 * Relays one stream info download's outcome to the Radio132122 activity: Shoutcast info goes to
 * fetchTrackInfo with the item given at construction, and some errors store HTML there.
 */
package com.fenvetor.virginia;

final class Radio132122ResultListener implements StreamInfoTask.DownloadListener
{
    final Radio132122 activity;
    final AudioItem item;
    
    Radio132122ResultListener(Radio132122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
        // The stored item ties the downloaded info to the entry it was requested for.
        this.activity.fetchTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the returned HTML. All other codes are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.activity.lastBadHtml = lastBadHtml;
    }
}
