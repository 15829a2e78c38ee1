package com.fenvetor.virginia;

/**
 * Receives the result of a track info download
 */
final class Radio132115ResultListener implements StreamInfoTask.DownloadListener {
    final Radio132115 owner;
    final AudioItem item;

    Radio132115ResultListener(Radio132115 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo i)
    {
        owner.showTrackInfo(item, i);
    }

    @Override
    public final void onError(String s, int i)
    {
        // keep the response text for these two error codes only
        switch (i)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml; any other code is dropped and the
            // earlier value stays.
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
        }
    }

}
