package com.fenvetor.virginia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info lookups. Results reach the listeners on the UI thread, and a
 * cancelled lookup calls none.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (info.artist.isEmpty()) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year.isEmpty()) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date.length() > 4 ? date.substring(0, 4) : date;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
