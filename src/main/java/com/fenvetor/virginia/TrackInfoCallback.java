package com.fenvetor.virginia;

/**
 * Gets the tags an asset or remote lookup read, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
