/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every phase change goes through
 * setStatus, which keeps the volatile field and also commits the status name to private
 * SharedPreferences, so the static getStatus and isXxx helpers can read progress from any context.
 * A successful load stores the playlist in the static currentPlaylist. Expanding builds a new
 * playlist from currentPlaylist plus four string-array resources and then replaces it. Saving
 * writes either currentPlaylist or the freshly expanded playlist. A cancel request is acted on in
 * onStartCommand on the main thread, which sets cancelled and signals the live loader and builder
 * before stopping the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

// Service used to manage playlists in a threaded fashion.
public class Radio132122_PlaylistManager extends IntentService {

    /**
     * Each action string is ACTION_BASE followed by a suffix, for example ACTION_LOAD is
     * ACTION_BASE plus "action.LOAD", so getActionPrefix matches all of them.
     */
    private static final String ACTION_BASE = "com.fenvetor.virginia.Radio132122.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     * Broadcast actions add a "broadcast." segment to ACTION_BASE, so they also start with the
     * prefix returned by getActionPrefix.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    // extras use a prefix without the "Radio132122" part
    private static final String EXTRA_BASE = "com.fenvetor.virginia.PlaylistManager.extra.";
    /**
     * These keys are public so that callers building request intents and receivers reading results
     * use the same strings.
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Read as a long: zero or a negative value turns off the age check in loadPlaylist, and an
     * absent extra makes onHandleIntent use one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * Holds status.name(), the name of a PlaylistStatus constant, on the error and not-loaded
     * broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * The four *_RES_ID extras are string-array resource ids read by the expand branch, which uses
     * 0 when an extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with an EXTRA_FILENAME that is not "".
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * The last status name is stored under this file and key, so it can be read without a
     * reference to this service instance.
     */
    private static final String PREFS_NAME = "com.fenvetor.virginia.Radio132122.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance; only a successful load, a successful
     * expansion or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it to false, so once a cancel arrives, later LOAD and EXPAND requests on the
     * same instance report cancellation.
     */
    private volatile boolean cancelled; // set to true to cancel the current operation
    /**
     * loader and expander hold the task in progress, so onStartCommand and onDestroy can signal it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the not-loaded broadcast read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager; // used for sending intents

    /**
     * IntentService needs a name for its worker thread, and the system needs a no-argument
     * constructor to create the service.
     */
    public Radio132122_PlaylistManager() {
        super("Radio132122_PlaylistManager");
    }

    // Creates an intent to load a playlist.
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service, where onHandleIntent
        // sends it to the load branch because of the action.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio132122_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 is needed here because an absent extra would be read as one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care about age of playlist
        return intent;
    }

    // Loads the specified playlist and returns it.
    // If maxAgeMillis is positive and the playlist is older than that, null is returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field rather than a local, so a cancel on the main thread can mark this
        // loader cancelled while load() is still running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from when this request
                // started, not from when loading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null here; only an error changes the status.
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancellation or failure the method returns null. A cancellation leaves the
                // status as LOADING, as set by the caller.
                if(loader.isCancelled() || loader.hasFailed()) // cancelled or error?
                    return playlist;

                // make sure we loaded a playlist recently enough before returning it
                long saved = loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a file saved two days earlier, age is
                // 172800000, which exceeds the limit, so the result is STALE and null. A negative
                // age means the timestamp is later than now, and it is also treated as stale.
                long age = now - saved;
                if(maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch(FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND, separately from other I/O errors. Both
                // paths return null, and the caller then sends NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Returns what the service is currently doing.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when the key has never been written, for example before the service has
        // handled any intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value committed by setStatus in any instance of this service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns the action prefix for use with intents.
    public static String getActionPrefix() {
        // Lets other components build or match strings that begin with this service's action
        // prefix.
        return ACTION_BASE;
    }

    /**
     * Replaces the playlist that a later SAVE writes and that EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the specified playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false if the argument check fails or save() throws, and either case falls through
        // to ERROR_SAVING below.
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and goes straight to the error
        // path.
        if (playlist != null && filename != null &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing. While the status is SAVING, onDestroy
            // does not mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // SAVED is committed before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            // send the appropriate message based on save result
            if(saved) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            }
        }
        // Reached on invalid arguments or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Updating the field keeps broadcastError and the not-loaded broadcast in step with the
        // preferences.
        this.status = status;
        // save to preferences so it can be read back via getStatus()
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously on the calling thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts an error intent with the current status.
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the cases apart, for example NOT_FOUND from
        // CANCELLED_LOADING or ERROR_SAVING.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when known, so receivers must cope with
        // either being absent.
        if(filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than a live instance, so
     * they answer from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once per instance. Every result intent goes through it, so results stay inside
        // the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't stop the loader if we're currently saving a playlist.
        if(status != PlaylistStatus.SAVING) {
            // tell the loader task to stop if it hasn't finished yet
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is stopped by writing its state directly, while the builder below is
                // stopped through its cancel() method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // tell the expander task to stop if it hasn't finished yet
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Causes operation in progress (if any) to be cancelled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is why a cancel can
        // reach an operation that onHandleIntent is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // tell the loader task to stop if it hasn't finished yet
                if (loader != null) {
                    // Unlike onDestroy, a cancel signals the loader and builder without checking
                    // whether they are pending or running.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // tell the expander task to stop if it hasn't finished yet
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // shut down the service entirely
            }
        }
        // super still queues the intent, CANCEL included, for onHandleIntent, whose CANCEL branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename check, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent sends 0 to skip the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of the three cancel signals sends the request to the
                    // CANCELLED_LOADING path, even if loadPlaylist returned a playlist.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { // wasn't cancelled?
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when the load succeeded and was
                                // not cancelled.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            return;
                        } else { // couldn't load playlist successfully
                            // The status here was set by loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING if the loader was cancelled.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    return;
                }
                // Reached when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist(); // expands the most recently loaded playlist
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before building leaves currentPlaylist unchanged and reports
                    // the current playlist's id.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the source playlist's id and name, and the
                            // next lines copy the rest of its metadata.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expander.downloadUrl = playlist.downloadUrl;
                                // create new playlist out of merged items
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // See if we should cancel
                    if(expander != null && expander.isCancelled()) {
                        // Checked after build(), so a cancel during building returns without
                        // replacing currentPlaylist or notifying AudioService.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if(expandedPlaylist == null) {
                        // Reached when getResources() returned null or building produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // announce the newly expanded playlist
                    if (expandedPlaylist != null) {
                        // Order: EXPANDED is committed, then AudioService is told, then
                        // currentPlaylist is replaced and the expanded broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    if(save) {
                        // The save runs after the expanded broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed even for invalid arguments; savePlaylist then moves the
                // status to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, which may come from a load, an expansion or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
