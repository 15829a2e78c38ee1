package com.fenvetor.virginia;

/**
 * The tags of an asset or a remote file; "" where a tag is missing.
 */
public final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
