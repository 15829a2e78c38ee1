/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * Each request records its progress as a PlaylistStatus, both in a volatile field and under the
 * key "STATUS" in a private SharedPreferences file, so other components can query it through the
 * static readStatus helpers. Results reach listeners as local broadcasts that carry filename,
 * playlist id or status extras. A static current playlist is shared between requests; successful
 * loads and expansions set it, and expand and save read it. Cancel intents are intercepted in
 * onStartCommand so that they reach a loader or builder that is already running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132116_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that setStatus writes and readStatus reads; both use this
     * exact string, without the dot that getPreferencesName appends.
     */
    static final String PREFERENCES_NAME = "com.fenvetor.virginia.Radio132116.PlaylistManager";

    /**
     * Intent extra keys used both by incoming requests and by outgoing broadcasts. savePlaylist
     * writes the FILENAME key as a literal string, so that literal must stay equal to FILENAME.
     */
    public class Extra {
        static final String MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
        static final String STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
        static final String SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
    }

    /*
     * Fully-qualified action names for Intents directed to this service.
     */
    public class Action {
        static final String LOAD = "com.fenvetor.virginia.Radio132116.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.fenvetor.virginia.Radio132116.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.fenvetor.virginia.Radio132116.PlaylistManager.action.SAVE";
        /**
         * CANCEL is acted on in onStartCommand; once queued, it does nothing in onHandleIntent.
         */
        static final String CANCEL = "com.fenvetor.virginia.Radio132116.PlaylistManager.action.CANCEL";
    }


    /*
     * Fully-qualified action names for Intents sent from this service.
     */
    public class Broadcast {
        /**
         * PLAYLIST_LOADED carries FILENAME and PLAYLIST_ID. PLAYLIST_NOT_LOADED carries STATUS and
         * FILENAME. PLAYLIST_SAVED carries FILENAME. PLAYLIST_EXPANDED carries PLAYLIST_ID. ERROR
         * carries STATUS, plus FILENAME and PLAYLIST_ID when they are known.
         */
        static final String PLAYLIST_LOADED = "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.ERROR";
    }

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader and builder so that onStartCommand and onDestroy can
     * cancel them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request. Nothing in this class resets it, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is visible to callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /**
     * Creates the service; the name is used for the worker thread.
     */
    public Radio132116_PlaylistManager() {
        super("Radio132116_PlaylistManager");
    }


    /**
     * Creates an Intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
     static Intent createLoadIntent(final Context context, final String filename) {

        // Explicit intent with action LOAD and no data URI, addressed to this service class.
        Intent intent = new Intent(Action.LOAD, null, context, Radio132116_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // Disable staleness checking
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    // Returns the loaded playlist, or null if it was not loaded or is stale
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        PlaylistStatus newStatus;
        // A new loader is created for each load and stored in the field, so a CANCEL that arrives
        // during load() can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long now = 0;
            long playlistAge = 0;
            try {
                // The time is taken before load() runs, so the age is measured from when the
                // request started rather than from when the file finished reading.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistAge = now - loader.timestamp;

                    // A maxAgeMillis of zero or less accepts any age. Example: with the one-day
                    // default of 86400000 and a timestamp taken 3600000 ms before now, the age is
                    // 3600000 and the playlist is FRESH. A timestamp lying in the future gives a
                    // negative age, which is treated as STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    }
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Returns PREFERENCES_NAME with a trailing dot appended.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }


    /**
     * Can be called from any component. It returns UNKNOWN when no status has been written yet.
     * The stored string comes from setStatus via name(), so valueOf maps it back to the same
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(Radio132116_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Checks whether the last recorded status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts as loading, so this is true during an expansion as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING also counts as saving, because an expansion may be followed by a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * commit() writes synchronously, so a status read from another component right after this
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus _status) {
        status = _status;

        SharedPreferences pref = getSharedPreferences(Radio132116_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Null or empty input is rejected with ERROR_SAVING and an ERROR broadcast before the status
     * ever becomes SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        PlaylistStatus newStatus = PlaylistStatus.SAVING;
        setStatus(newStatus);

        // Wraps the playlist in a loader that performs the write. It is stored in the loader
        // field, which onDestroy leaves alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            newStatus = PlaylistStatus.SAVED;
            setStatus(newStatus);
            Intent intent = new Intent();
            intent.setAction(Broadcast.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same key as Extra.FILENAME.
            intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(newStatus);
            broadcastError(filename, null);
        }
    }


    /**
     * The STATUS extra is the status field at the time of the call, so each caller must call
     * setStatus before it calls this method.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners use STATUS to tell apart errors such as NOT_FOUND, ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(Extra.STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path in onHandleIntent uses broadcastManager, so it has to exist before
        // the first request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, which leaves the write to
        // finish. The builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // The loader is cancelled by setting its state directly, while the builder is
                // cancelled through its cancel() method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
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

        // A null intent is ignored and nothing is broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (Action.LOAD.equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.LOADING;
            setStatus(newStatus);
            final String filename = intent.getStringExtra(Extra.FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation from any source counts here: the flag, the loader, or a builder left
            // cancelled by an earlier expansion.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                newStatus = PlaylistStatus.CANCELLED_LOADING;
                setStatus(newStatus);
                broadcastError(filename, null);
                return;
            }

            // Make the loaded playlist current and tell listeners that the load succeeded
            if (playlist != null) {

                // The FRESH status was already recorded inside loadPlaylist, so only the current
                // playlist and the broadcast remain to be handled.
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(Extra.FILENAME, filename);
                    loadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }

            // Tell listeners that the playlist load failed
            Intent loadNotificationFailedIntent = new Intent();
            loadNotificationFailedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
            loadNotificationFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadNotificationFailedIntent.putExtra(Extra.STATUS, status.name());
            loadNotificationFailedIntent.putExtra(Extra.FILENAME, filename);
            broadcastManager.sendBroadcast(loadNotificationFailedIntent);
            return;
        }

        else if (Action.EXPAND.equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
            setStatus(newStatus);
            Playlist newPlaylist = null;
            String playlistId = null;
            // The request works on the playlist that was current when it started. The static field
            // is changed only if the expansion succeeds.
            Playlist playlistToExpand = currentPlaylist; // current playlist at the time of the request

            if (playlistToExpand == null) {
                newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError((String) null, (String) null);
                return;
            }

            playlistId = playlistToExpand.id;

            // All four ids must name string-array resources. They are read as parallel arrays and
            // passed together to addTracks.
            final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(Extra.FILENAME);
            // A missing FILENAME yields null, and !"".equals(null) is true, so the flag alone
            // decides. savePlaylist then rejects the null name and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError((String) null, playlistToExpand.id);
                return;
            }

            // Expand the current playlist with the track arrays from the resources
            else if (playlistToExpand != null) {

                newPlaylist = null;

                Resources resources = getResources();

                if (resources != null) {

                    // The new builder keeps the id and name of the source playlist and copies its
                    // description, category, author and version below. Only the tracks come from
                    // the resources.
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlistToExpand.description;
                        expander.category = playlistToExpand.category;
                        expander.author = playlistToExpand.author;
                        expander.version = playlistToExpand.version;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a CANCEL that reached the builder while it was adding tracks or building.
            if (expander != null && expander.isCancelled()) {
                newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError((String) null, playlistId);
                return;
            }

            // Make the expanded playlist current and tell listeners that the expansion succeeded
            if (newPlaylist != null) {
                newStatus = PlaylistStatus.EXPANDED;
                setStatus(newStatus);
                // AudioService receives the expanded playlist before it becomes current and before
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent expandedPlaylistIntent = new Intent();
                    expandedPlaylistIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                    expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    expandedPlaylistIntent.putExtra(Extra.PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedPlaylistIntent);
                }

                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }

                return;
            }

            // If the playlist expansion failed, inform the client(s)
            newStatus = PlaylistStatus.ERROR_EXPANDING;
            setStatus(newStatus);
            broadcastError((String) null, playlistId);
            return;
        }

        else if (Action.SAVE.equals(action)) {
            PlaylistStatus newStatus = PlaylistStatus.SAVING;
            setStatus(newStatus);
            // Saves whatever playlist is current. If there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(Extra.FILENAME);
            savePlaylist(playlistToSave, filename);
            return;
        }

        else if (Action.CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
            return;
        }
    }


    /**
     * Runs on the main thread, while onHandleIntent handles intents one at a time on the worker,
     * so a CANCEL is acted on here at once instead of waiting behind the running task. The intent
     * is still passed to super, so it is also queued and later reaches the empty CANCEL branch.
     * stopSelf() asks for the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while a task is running
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
