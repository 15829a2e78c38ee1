/*
 * Routes one item's stream info download back to a Radio132121 screen. The ShoutcastInfo goes to
 * showTrackInfo with the item. Errors are filtered by status before the response is kept in
 * lastBadHtml.
 */
package com.fenvetor.virginia;

final class Radio132121ResultListener implements StreamInfoTask.DownloadListener
{
    final Radio132121 outer;

    final AudioItem item;

    Radio132121ResultListener(Radio132121 radio, AudioItem audioItem)
    {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo result)
    {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // only codes -3 and -1 keep the response
        if (code != -3 && code != -1)
        {
            return;
        }
        this.outer.lastBadHtml = response;
    }
}
