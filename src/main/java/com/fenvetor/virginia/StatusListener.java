package com.fenvetor.virginia;

/**
 * Told of every state change of an audio cache entry.
 */
public interface StatusListener {
    void setState(String key, CacheItem.CacheState state);
}
