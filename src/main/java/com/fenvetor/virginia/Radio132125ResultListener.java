/*
 * Routes a StreamInfoTask download result for one AudioItem to Radio132125. A ShoutcastInfo goes
 * to showTrackInfo, and error text may be kept in lastHtml.
 */
package com.fenvetor.virginia;

final class Radio132125ResultListener implements StreamInfoTask.DownloadListener
{
    final Radio132125 radio;
    final AudioItem item;

    Radio132125ResultListener(Radio132125 radio132125, AudioItem audioitem)
    {
        radio = radio132125;
        item = audioitem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo)
    {
        this.radio.showTrackInfo(this.item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int error)
    {
        // Codes other than -3 and -1 are ignored.
        if(error == -3 || error == -1)
            this.radio.lastHtml = s;
    }
}
