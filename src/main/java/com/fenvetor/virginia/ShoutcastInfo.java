package com.fenvetor.virginia;

/**
 * A live stream's status, as its SHOUTcast server reports it on /7.html.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 when the stream's source is connected, 0 when it is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /** The shared "no data" instance; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a status page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE inside html tags. Returns null for anything else.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
