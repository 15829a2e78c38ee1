package com.fenvetor.virginia;

/**
 * A snapshot of one url's entry in the audio cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("", "", CacheState.NONE, false, 0);

    /** The url the entry is kept under. */
    public final String uri;
    /** The absolute path of the cached file, or "". */
    public final String fileName;
    public final CacheState state;
    /** True once the file is downloaded and kept. */
    public final boolean pinned;
    /** The resume position in ms. */
    public final int progress;

    CacheItem(String uri, String fileName, CacheState state, boolean pinned, int progress) {
        this.uri = uri;
        this.fileName = fileName;
        this.state = state;
        this.pinned = pinned;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
