/*
 * Keeps a station's tracks and a current index, stepping through them in index order or in a
 * shuffled permutation rebuilt only when the track count changes. PlaylistBuilder gathers tracks
 * from resource rows, optionally fetching pls or m3u lists over HTTP, then build copies every
 * PlaylistInfo field onto a new Playlist. PlaylistLoader stores a list as JSON holding a version,
 * a timestamp, its String and enum PlaylistInfo fields and its items, and reads it back by field
 * name. Both helpers change state through a synchronized setState that never replaces CANCELLED,
 * so a cancel made from another thread sticks.
 */
package com.fenvetor.virginia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A station's list of tracks, with its current index and its repeat and shuffle modes.
 */
public class Playlist extends PlaylistInfo {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track, which honours the repeat mode. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The player's state while this list plays; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the list was built from its resources, in ms since the epoch. */
    public long timestamp;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected; otherwise the value is a valid index into items.
     */
    private int currentIndex = -1;
    /**
     * A permutation of 0..size-1 used in SHUFFLE mode; null until first needed.
     */
    private List<Integer> order;

    private Playlist() {
    }

    /**
     * Only rows present in both arrays are checked; extra entries in the longer one are ignored.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.needsExpansion(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before the playlists are compared; there is nothing to prepare. */
    public static void prepare() {
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored, e.g. 5 on a three-track list leaves the index
        // unchanged.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Returns the first track that matches, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track in playing order, wrapping to the last. */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // With no current track, positionOf gives -1 in either mode, so previous lands on the last
        // position.
        int position = positionOf(currentIndex);
        // E.g. three tracks in index order at 0: position 0 wraps to 2; at 2 it moves to 1.
        currentIndex = indexAt(position <= 0 ? n - 1 : position - 1);
        return true;
    }

    /**
     * Moves to the next track in playing order. At the end of a track (AUTOMATIC) one track repeats
     * itself, all tracks wrap, and off stops at the last track, returning false.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeat-one keeps the index and reports true, so the same track plays again; a manual
        // next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From no current track, positionOf gives -1, so the first position is chosen.
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            // With repeat off, an end-of-track advance past the last position returns false and
            // leaves the index on the last track; e.g. three tracks at position 2 give 3 >= 3.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // A manual next wraps to the first position whatever the repeat mode.
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder().indexOf(index) : index;
    }

    private int indexAt(int position) {
        // In SHUFFLE a position is a slot of the permutation; e.g. order [2,0,1] maps position 1
        // to index 0, and positionOf maps index 2 to position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder().get(position) : position;
    }

    private List<Integer> shuffleOrder() {
        // The same permutation is reused while the size stays the same, so the shuffled order is
        // stable across calls; a changed size reshuffles from scratch.
        if (order == null || order.size() != items.size()) {
            order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            Collections.shuffle(order);
        }
        return order;
    }

    /** True when other is the same station's list. */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared; two lists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when o is this very list object. */
    public boolean isEqualTo(Object o) {
        return this == o;
    }

    /**
     * Builds a playlist from a station's four resource arrays, expanding entries that are
     * playlists themselves on a worker thread.
     */
    public static class PlaylistBuilder extends PlaylistInfo {
        /**
         * PENDING moves to RUNNING and then DONE; CANCELLED can replace any of them and is then
         * never replaced.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        /**
         * Volatile because cancel runs on another thread and must see the connection currently
         * open so it can disconnect it.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set only by the array form of addTracks; build stamps the list with the current time
         * when it is set, and 0 when not.
         */
        private boolean expanded;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track a row of the arrays, without expanding any. */
        public PlaylistBuilder addTracks(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The files array sets the row count; the other three arrays must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i], files[i])));
            }
            return this;
        }

        /** Adds the rows, fetching each entry that is a playlist and adding its tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only a pending builder becomes RUNNING; a cancelled one stays cancelled.
            if (state == PENDING) {
                setState(RUNNING);
            }
            // Rows after a cancel are not added; expand also stops reading lines once cancelled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A row is added as a plain track when it needs no expansion or when its fetch
                // added no entries.
                if (AudioItem.needsExpansion(types[i], files[i]) && expand(files[i], titles[i],
                        descriptions[i])) {
                    continue;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i], files[i])));
            }
            expanded = true;
            return this;
        }

        private boolean expand(String url, String title, String description) {
            List<String> lines = new ArrayList<>();
            try {
                // Kept in the field so that cancel can disconnect it to stop the fetch.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }
            } catch (IOException | ClassCastException e) {
                // ClassCastException covers urls whose connection is not an HttpURLConnection,
                // such as file urls.
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
                return false;
            }
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            // A list with a "[playlist]" line is read as pls, any other as url lines with optional
            // #EXTINF titles.
            boolean pls = lines.contains("[playlist]");
            String entryTitle = null;
            for (String line : lines) {
                if (pls && line.matches("(?i)(file|title)\\d+=.*")) {
                    int eq = line.indexOf('=');
                    boolean isFile = line.regionMatches(true, 0, "file", 0, 4);
                    // The number follows the four letters of file or the five of title; e.g.
                    // "Title3=Song" gives n = 3 and fills slot 1 of entry 3.
                    int n = Integer.parseInt(line.substring(isFile ? 4 : 5, eq));
                    // FileN and TitleN lines meet in one entry, in either order.
                    String[] entry = entries.containsKey(n) ? entries.get(n) : new String[2];
                    entry[isFile ? 0 : 1] = line.substring(eq + 1).trim();
                    entries.put(n, entry);
                } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    // The title is what follows the first comma, e.g. "#EXTINF:-1,Night Show"
                    // gives "Night Show", and names the next url line.
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    // Keys rise by one with each url line, so the TreeMap keeps the lines in file
                    // order.
                    entries.put(entries.size() + 1000000, new String[] {line, entryTitle});
                    entryTitle = null;
                }
            }
            int added = 0;
            // Entries come out in key order, so pls entries follow their numbers: File10 comes
            // after File2.
            for (String[] entry : entries.values()) {
                // An entry with a title but no file is left out.
                if (entry[0] == null) {
                    continue;
                }
                try {
                    String uri = new URL(new URL(url), entry[0]).toString();
                    // An entry without its own title takes the row's title; every entry takes the
                    // row's description.
                    String entryName = entry[1] == null || entry[1].isEmpty() ? title : entry[1];
                    items.add(new AudioItem(uri, entryName, description,
                            AudioItem.TrackType.parse("", uri)));
                    added++;
                } catch (IOException e) {
                    // An entry that is no url is left out.
                }
            }
            // False tells addTracks to add the row itself as a single track.
            return added > 0;
        }

        public Playlist build() {
            // A cancelled builder still builds, with the tracks gathered before the cancel.
            setState(DONE);
            Playlist playlist = new Playlist();
            // copyInfo copies every instance field of PlaylistInfo, so the builder's id, modes and
            // arrays arrive before the fallbacks below.
            copyInfo(this, playlist);
            // Each missing name falls back to the one before it: folder to the builder's name,
            // name to folder, title to name.
            if (playlist.folder == null || playlist.folder.isEmpty()) {
                playlist.folder = name;
            }
            if (playlist.name == null) {
                playlist.name = playlist.folder;
            }
            if (playlist.title == null) {
                playlist.title = playlist.name;
            }
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // A list built only from resource rows gets 0, which save later turns into the save
            // time.
            playlist.timestamp = expanded ? System.currentTimeMillis() : 0;
            return playlist;
        }

        public void cancel() {
            // Synchronized with setState, so a state change cannot land between its CANCELLED
            // check and its write.
            synchronized (this) {
                state = CANCELLED;
            }
            // Read once into a local so the null check and the disconnect act on the same
            // connection.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** A cancel from another thread is never overwritten. */
        private synchronized void setState(int newState) {
            if (state != CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel written on another thread is seen by the reading loop.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded list was built, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by a load whose text parsed; getPlaylist builds from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context ctx, String fileName) throws IOException {
            if (fileName == null || fileName.isEmpty()) {
                throw new IOException("No file name");
            }
            setState(LoadState.LOADING);
            File file = ctx.getFileStreamPath(fileName);
            StringBuilder text = new StringBuilder();
            try {
                FileInputStream in = ctx.openFileInput(fileName);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[8192];
                    // A cancel stops reading; the partial text is still parsed, but setState keeps
                    // the state CANCELLED.
                    for (int n; state != LoadState.CANCELLED && (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Read errors mark the loader FAILED and reach the caller; a parse error below
                // only marks it FAILED, so callers check hasFailed.
                setState(LoadState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a timestamp takes its last-modified time.
                timestamp = json.optLong("timestamp", file.lastModified());
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            }
        }

        public Playlist getPlaylist(Context ctx) {
            // Null until a load has parsed a file, or when the file has no playlist object.
            JSONObject p = json == null ? null : json.optJSONObject("playlist");
            if (p == null) {
                return null;
            }
            Playlist list = new Playlist();
            list.timestamp = timestamp;
            // Only String and enum fields named in the JSON are set; the others keep a new
            // Playlist's defaults, e.g. shuffleMode SEQUENTIAL.
            for (Field field : INFO_FIELDS) {
                try {
                    if (field.getType() == String.class && p.has(field.getName())) {
                        field.set(list, p.getString(field.getName()));
                    } else if (field.getType().isEnum() && p.has(field.getName())) {
                        // An enum name not in the type throws IllegalArgumentException, caught
                        // below.
                        field.set(list, enumValue(field.getType(), p.getString(field.getName())));
                    }
                } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                    // A field that can't be read keeps its default.
                }
            }
            JSONArray items = p.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                        o.optString("description"),
                        AudioItem.TrackType.valueOf(o.optString("type", "STREAM")));
                // optString gives "" for a missing key.
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                list.items.add(item);
            }
            // A stored index outside the items is ignored and the list keeps -1; e.g. 7 on a
            // three-track list.
            list.setCurrentIndex(p.optInt("currentIndex", list.items.isEmpty() ? -1 : 0));
            return list;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object enumValue(Class type, String name) {
            return Enum.valueOf(type, name);
        }

        public void save(Context ctx, String fileName) throws IOException {
            // A loader made without a playlist can only load.
            if (playlist == null || fileName == null || fileName.isEmpty()) {
                throw new IOException("Nothing to save");
            }
            setState(LoadState.SAVING);
            try {
                JSONObject p = new JSONObject();
                for (Field field : INFO_FIELDS) {
                    Object value = field.get(playlist);
                    // Null values and array fields such as fileNames fail this test, so they are
                    // not saved.
                    if (value instanceof String || value instanceof Enum) {
                        p.put(field.getName(), value.toString());
                    }
                }
                p.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                p.put("items", items);
                // A list with no build time is stamped with the save time.
                long time = playlist.timestamp != 0 ? playlist.timestamp
                        : System.currentTimeMillis();
                String text = new JSONObject().put("version", 1).put("timestamp", time)
                        .put("playlist", p).toString();
                // Writing a temporary file and renaming it means the named file is only replaced
                // by complete text.
                File temp = ctx.getFileStreamPath(fileName + ".tmp");
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                if (!temp.renameTo(ctx.getFileStreamPath(fileName))) {
                    throw new IOException("Unable to write " + fileName);
                }
                setState(LoadState.DONE);
            } catch (JSONException | IllegalAccessException e) {
                // JSON and reflection errors reach the caller as an IOException after marking
                // FAILED.
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel from another thread is never overwritten. */
        private synchronized void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isPending() {
            return state == LoadState.IDLE;
        }
    }

    /**
     * The instance fields declared in PlaylistInfo, shared by copyInfo, save and getPlaylist,
     * which match them by name.
     */
    private static final List<Field> INFO_FIELDS = new ArrayList<>();

    static {
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                INFO_FIELDS.add(field);
            }
        }
    }

    /** Copies the names, modes and metadata a builder or list holds to another. */
    static void copyInfo(PlaylistInfo from, PlaylistInfo to) {
        try {
            for (Field field : INFO_FIELDS) {
                // field.set copies references, so both objects share the same String arrays
                // afterwards.
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

/**
 * What a playlist and its builder share: its names, its modes and the metadata the playlist
 * managers carry over when they expand a list.
 */
abstract class PlaylistInfo {
    /** The station screen's class name. */
    public String id;
    /** The station's asset folder. */
    public String folder;
    public String name;
    public String title;
    public Playlist.PlaylistSource source;
    /**
     * Defaults a new Playlist keeps when a saved file lacks these fields.
     */
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public String description, author, category, imageUrl, image, creator, version, subtitle,
            baseUrl, language, genre, artworkUrl, created, info, date, useHttps, downloadAlbumArt,
            emailBandUrl, emailTrackUrl, sourceUri, sourceType, extra, identifier, directory,
            mediaRoot, fileType, ownerId, typeFilter, genreFilter, qualityFilter, streamFilter,
            artist, modified, transformer, bugUrl, sortOrder, preferredTrackType, copyright,
            downloadUrl, url, mode, fileExtension, website, startIndex, options, annotation, userId,
            password, secondaryUserId, secondaryPassword;
    /**
     * Copied by reference in copyInfo; PlaylistLoader neither saves nor restores them.
     */
    public String[] fileNames, titles, descriptions, trackTypes;
}
