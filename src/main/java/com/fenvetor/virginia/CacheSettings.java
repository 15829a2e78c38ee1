package com.fenvetor.virginia;

/**
 * The audio cache settings: downloads are cached and kept; queued downloads wait to be started.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** True when downloaded tracks may be stored in the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** True when cached files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** True when queued downloads start by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
