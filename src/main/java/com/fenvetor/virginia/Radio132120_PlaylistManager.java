/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, chosen by the
 * intent's action, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so static helpers
 * such as isLoading can read progress from any ContextWrapper without a service instance. LOAD
 * stores its result in the static currentPlaylist. A later EXPAND reads that playlist and replaces
 * it, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on the main thread, where
 * it flags whatever loader or expander the worker is running.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132120_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and extras are namespaced by these prefixes, but EXTRA_PREFIX is its own
     * literal and is not built from PREFIX, so senders must use these constants rather than
     * rebuild the keys.
     */
    private final static String PREFIX = "com.fenvetor.virginia.Radio132120.PlaylistManager.";
    private final static String ACTION_PREFIX = PREFIX + "action.";
    private final static String LOAD = ACTION_PREFIX + "LOAD";
    private final static String EXPAND = ACTION_PREFIX + "EXPAND";
    private final static String CANCEL = ACTION_PREFIX + "CANCEL";
    private final static String SAVE = ACTION_PREFIX + "SAVE";
    private final static String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private final static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.extra.";
    private final static String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Name of the preferences file, and the key in it, under which setStatus stores the status
     * name and readStatus parses it back.
     */
    private final static String PLAYLIST_MANAGER_PREFS_KEY = "com.fenvetor.virginia.Radio132120.PlaylistManager";
    private final static String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static so the playlist outlives this service instance, which IntentService destroys once its
     * queue is empty; EXPAND and SAVE rely on it from an earlier LOAD.
     */
    private static Playlist currentPlaylist;
    
    public Radio132120_PlaylistManager() {
        super("Radio132120_PlaylistManager");
    }
    
    /** Helper method for creating suitably setup Intent for loading a playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means loadPlaylist applies no age limit, unlike the one-day default that
        // onHandleIntent uses when the extra is absent.
        Intent intent = new Intent(LOAD, null, context, Radio132120_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns a playlist only on a fresh, successful load; every other path returns null and
     * leaves a status saying why. Example: with maxAge 86400000 and a timestamp 90000000 ms before
     * now, age exceeds maxAge and the result is STALE; a timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // The cancelled return leaves the status at LOADING; the caller checks for
                // cancellation afterwards.
                if (loader.isCancelled()) {
                    return null;    // cancelled
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // too old to be usable
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller publishes the playlist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw
                .getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
                String s = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an ERROR
     * broadcast. Otherwise the playlist is wrapped in a new loader stored in the shared field, and
     * the SAVING status makes onDestroy leave that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // On success the return skips the error path at the end of the method.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }
    
    /**
     * commit() writes synchronously, so the status is stored by the time this returns and
     * readStatus calls made after that see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, newStatus.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, since an expansion
     * can be followed by a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the handlers can rely on broadcaster
        // being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader used for saving is not interrupted. Any other running or pending loader is
        // marked CANCELLED directly, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // A missing extra defaults to one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A cancelled load returns null but leaves the status at LOADING, so
                    // cancellation is checked here first. Any of the three flags turns the outcome
                    // into CANCELLED_LOADING with an ERROR broadcast, even if a playlist did load.
                    if (cancelled == true
                            || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                        return;
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loaded;
                            broadcast.putExtra(FILENAME, filename);
                            broadcast.putExtra(PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // loaded == null
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                }
            }
            else if (EXPAND.equals(action)) {
                // EXPAND needs currentPlaylist from an earlier LOAD or setCurrentPlaylist; without
                // it the code falls through to ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio132120_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied; a missing extra defaults to 0, which
                    // names no resource.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes the empty-string test, so saveAfter then depends only
                    // on the extra, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled == true) {
                        // don't expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        return;
                    }
                    else if (playlist == null) {
                        // don't expand
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the current playlist's id and transformer and
                            // copies its name, bugUrl, sortOrder and preferredTrackType. The
                            // expanded playlist therefore keeps the same id, and its tracks come
                            // from four parallel string arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.transformer);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.name = playlist.name;
                                expander.bugUrl = playlist.bugUrl;
                                expander.sortOrder = playlist.sortOrder;
                                expander.preferredTrackType = playlist.preferredTrackType;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build() because onStartCommand or onDestroy can cancel the
                    // expander from the main thread while addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                        return;
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
            }
            else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. If there is no current playlist it
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, so a CANCEL reaches the
        // loader or expander the worker is using without waiting in the queue. The cancelled flag
        // stays true for this instance, so any LOAD or EXPAND it still handles is reported as
        // cancelled. super.onStartCommand still queues the CANCEL intent, and onHandleIntent
        // ignores it.
        if (intent != null) {
            if (CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
