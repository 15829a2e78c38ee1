package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is stored in private shared preferences so other components can read it through
 * readStatus, and results are sent as local broadcasts.
 */
public class Radio132124_PlaylistManager extends IntentService {

    private static final String LOAD_PREFS_NAME =
        "com.fenvetor.virginia.Radio132124.PlaylistManager";

    private static final String LOAD_STATUS_PREF = "STATUS";

    /**
     * An action prefix used to set Intent actions
     */
    public static String getActionPrefix() {
        // The trailing dot lets suffixes such as "action.LOAD" form dotted names. The CANCEL
        // action is written out in full with the same text, so it must be updated if this prefix
        // changes.
        return "com.fenvetor.virginia.Radio132124.PlaylistManager.";
    }

    /**
     * Intent action to load a playlist from a filename
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Intent action to expand the current playlist with tracks from string array resources
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Intent action to save a playlist to a filename
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Intent action to broadcast after a playlist has successfully been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent action to broadcast after a playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action to broadcast after a playlist has successfully been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action to broadcast after a playlist has successfully been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action to broadcast when an operation fails or is cancelled
     */
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * Intent extra to get a playlist filename.  Sent in both service and broadcast intents.
     */
    public static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra to get playlist files from a string resource array (use with Expand action).
     * Must be of type int.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra to get titles from a string resource array (use with Expand action). Must be of
     * type int.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra to get descriptions from a string resource array (use with Expand action).
     * Must be of type int.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra to get track types from a string resource array (use with Expand action).
     * Must be of type int.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra to get the unique playlist identifier.  Sent in broadcast intents.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra to get the maximum number of milliseconds that a playlist may be old before it
     * is considered stale.  Must be of type long (use with Load action).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra to indicate whether a playlist should be saved immediately after it is expanded.
     * Must be of type boolean (use with Expand action).
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra to get the status of the playlist manager. Of type String, sent with the not
     * loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";

    /**
     * Static, so the current playlist outlives each service instance. Within this class it is
     * replaced only after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a load request with max age 0, which skips the staleness check in loadPlaylist.
     * Without that extra, onHandleIntent would apply a 24 hour limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // default max age of 0 = always load

        return intent;
    }

    /**
     * Returns the status last stored by setStatus, or UNKNOWN if none is stored. valueOf throws
     * IllegalArgumentException if the stored text no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(LOAD_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(LOAD_STATUS_PREF)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(LOAD_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end with savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so every later request handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled = false;
    
    private static Playlist currentPlaylist;

    public Radio132124_PlaylistManager() {
        super("Radio132124_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading (unless saving) and expanding if active
        if (status != PlaylistStatus.SAVING) {
            // A SAVING status leaves the loader untouched, so a save in progress can finish
            // writing its file.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoading is true for the whole request,
                // including one rejected just below.
                setStatus(PlaylistStatus.LOADING);
                // Without EXTRA_MAX_AGE_MILLISECS the limit is 24*60*60*1000 = 86,400,000 ms. The
                // product fits in an int before it is widened to long.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 hours
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A missing or empty filename fails before any file access, and the error
                // broadcast then carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A CANCEL handled in onStartCommand, or onDestroy, can mark the loader or
                // expander cancelled while loadPlaylist runs, so every flag is checked again here.
                if (! cancelled && (loader == null || ! loader.isCancelled()) &&
                    (expander == null || ! expander.isCancelled())) { // Wasn't cancelled at the last moment
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else { // Failed to load
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // Cancelled during loading
                    // A playlist read successfully is discarded here and currentPlaylist stays
                    // unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus tracks from four string-array
                // resources. A current playlist must exist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String initialPlaylistId = initialPlaylist.id;
                // Each id must name an existing string array. getStringArray throws
                // Resources.NotFoundException otherwise, including for 0 when an extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (! "".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The builder reuses the current playlist's id and title, so the expanded
                        // playlist keeps the same id.
                        expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);

                        if (expander != null) {
                            playlist = null;

                            String[] files =
                                (resources != null ? resources.getStringArray(filesResId): null);
                            String[] titles =
                                (resources != null ? resources.getStringArray(titlesResId): null);
                            String[] descriptions =
                                (resources != null ? resources.getStringArray(descriptionsResId): null);
                            String[] trackTypes =
                                (resources != null ? resources.getStringArray(trackTypesResId): null);

                            expander.description = initialPlaylist.description;
                            expander.source = initialPlaylist.source;
                            expander.category = initialPlaylist.category;
                            expander.language = initialPlaylist.language;

                            playlist = expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This is checked after the build, so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING even if a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, initialPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes current
                    // below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this worker thread after the expanded broadcast, moving
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, initialPlaylistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null playlist or an empty filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if ("com.fenvetor.virginia.Radio132124.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, or a missing or unreadable file, setting
     * status to match. The time is read before loading, so time spent reading is not counted as
     * age. For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
     * result is STALE. A future timestamp is also stale, but only when maxAgeMillis > 0.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age
                    final long age = now - loader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 /* in case of clock error */ ||
                                           age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else  {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field, so a CANCEL in onStartCommand marks this save's loader cancelled,
     * while onDestroy leaves it alone during SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If we got here, something went wrong...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in other components sees the value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(LOAD_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(LOAD_STATUS_PREF, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so setStatus must run before this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a request
     * is still running. The CANCEL intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132124.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // Stop any running load or expansion
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
