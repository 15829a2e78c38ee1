/*
 * Reads an audio file's tags on a background thread and hands them to the callback, or null when
 * opening or reading throws a RuntimeException. The retriever is released on every path through
 * doInBackground.
 */
package com.fenvetor.virginia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file.
 */
public final class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.matches("(?i)https?://.*")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.replaceFirst("^file://", ""));
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
