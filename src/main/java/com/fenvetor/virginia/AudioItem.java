package com.fenvetor.virginia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named in a station's track types array in lower case. */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track type token: "asset", "remote", "stream" or "playlist" (a stream until it is
         * expanded). Any other token is told from the file: a name is an asset, a url of an audio
         * file is a remote file, any other url a stream.
         */
        static TrackType parse(String token, String file) {
            String t = token == null ? "" : token.trim().toLowerCase();
            if (t.equals("asset") || t.equals("remote") || t.equals("stream")) {
                return valueOf(t.toUpperCase());
            }
            if (!isHttp(file)) {
                return t.equals("playlist") ? STREAM : ASSET;
            }
            return !t.equals("playlist") && path(file).matches(".*\\.(mp3|ogg|aac|m4a|wav|flac)")
                    ? REMOTE : STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    /** The shared item that stands for no track; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for a row that is a playlist to fetch and expand into its tracks. */
    static boolean needsExpansion(String token, String file) {
        return "playlist".equalsIgnoreCase(token == null ? "" : token.trim())
                || isHttp(file) && path(file).matches(".*\\.(pls|m3u|m3u8)");
    }

    private static boolean isHttp(String uri) {
        return uri != null && uri.matches("(?i)https?://.*");
    }

    private static String path(String url) {
        return url.replaceFirst("[?#].*", "").toLowerCase();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the track may be downloaded into the cache. */
    public boolean isDownloadable() {
        return type != TrackType.ASSET && isHttp(uri);
    }

    /** True when the share text shows the track's url. */
    public boolean hasShareableUri() {
        return isDownloadable();
    }

    /** True when other is the same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {uri, title, description, artist, album, year,
                type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
