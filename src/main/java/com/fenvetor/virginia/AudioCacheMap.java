package com.fenvetor.virginia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: for each url its cached file, its state, its kept flag and its resume position.
 * Thread-safe; written to and read from a file by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap {

    /** Told when a cached file of the map has been deleted or could not be. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stays empty: writes to it are ignored. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    /** Where new files are cached; AudioCacheService sets it from its context. */
    static volatile String directory = "";

    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final Map<String, Entry> entries = new HashMap<>();

    private static class Entry {
        String path = "";
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean cached;
        int progress;
    }

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** A snapshot of the url's entry, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String key) {
        Entry e = entries.get(key);
        return e == null ? CacheItem.empty()
                : new CacheItem(key, e.path, e.state, e.cached, e.progress);
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        Entry e = entries.get(key);
        return e != null && e.cached;
    }

    /** Sets the kept flag and tells the status listener, so the change gets saved. */
    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            if (this == EMPTY) {
                return;
            }
            Entry e = entry(key);
            e.cached = cached;
            state = e.state;
        }
        notifyState(key, state);
    }

    /**
     * The file of a url, "" if it has none. Anything else is taken for a path: returned as it is
     * when absolute, else within the cache directory.
     */
    public synchronized String getPath(String keyOrPath) {
        Entry e = entries.get(keyOrPath);
        if (e != null) {
            return e.path;
        }
        if (keyOrPath == null || keyOrPath.isEmpty() || new File(keyOrPath).isAbsolute()) {
            return keyOrPath == null ? "" : keyOrPath;
        }
        return new File(getDirectory(), keyOrPath).getPath();
    }

    public synchronized void setPath(String key, String path) {
        if (this != EMPTY) {
            entry(key).path = path;
        }
    }

    /** A file in the cache directory named after the url, with the url's file extension. */
    public String createPath(String url) {
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 && name.length() - dot <= 5 ? name.substring(dot) : ".mp3";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return new File(getDirectory(), hex + extension.toLowerCase()).getPath();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        Entry e = entries.get(key);
        return e == null ? CacheItem.CacheState.NONE : e.state;
    }

    /** Sets the state and tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            if (this == EMPTY) {
                return;
            }
            entry(key).state = state;
        }
        notifyState(key, state);
    }

    /** Stores the resume position in ms. */
    public synchronized void setProgress(String key, int progress) {
        if (this != EMPTY) {
            entry(key).progress = progress;
        }
    }

    /**
     * Takes in the entries of other, the map that was current before: the urls this map lacks, and
     * for shared urls either kept flag, a path and other's state and position when it has them.
     */
    public void merge(AudioCacheMap other) {
        if (this == EMPTY || other == null || other == this) {
            return;
        }
        Map<String, Entry> others;
        synchronized (other) {
            others = new HashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> o : others.entrySet()) {
                Entry e = entry(o.getKey());
                Entry from = o.getValue();
                e.cached |= from.cached;
                e.path = e.path.isEmpty() ? from.path : e.path;
                e.state = from.state != CacheItem.CacheState.NONE ? from.state : e.state;
                e.progress = from.progress != 0 ? from.progress : e.progress;
            }
        }
    }

    /** Writes the version, the count and then each entry's url, path, state, flag and position. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            data.writeUTF(e.getKey());
            data.writeUTF(e.getValue().path);
            data.writeUTF(e.getValue().state.name());
            data.writeBoolean(e.getValue().cached);
            data.writeInt(e.getValue().progress);
        }
        data.flush();
    }

    /** Reads a map written by writeTo; an unknown version or state is an IOException. */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != VERSION) {
            throw new IOException("Unknown audio cache version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = data.readInt(); n > 0; n--) {
            Entry e = map.entry(data.readUTF());
            e.path = data.readUTF();
            try {
                e.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            e.cached = data.readBoolean();
            e.progress = data.readInt();
        }
        return map;
    }

    private Entry entry(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            entries.put(key, e);
        }
        return e;
    }

    private void notifyState(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.setState(key, state);
        }
    }
}
