/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * writes its status both to a volatile field and to SharedPreferences, so the static isLoading,
 * isExpanding, isSaving and readStatus helpers can report progress to other components without
 * binding to the service. Results leave as local broadcasts carrying filename, playlist id or
 * status extras. The static currentPlaylist links the requests: a successful load or expand stores
 * it, and expand and save read it, so a playlist must be loaded or set before those requests do
 * anything.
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
 * Service for loading, expanding and saving playlists.  Static helpers build request intents
 * and read the last stored status.  For each request the service sends a local broadcast
 * with the result, which an Activity can receive with a BroadcastReceiver.
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Radio132130_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share ACTION_PREFIX, while extras use the different EXTRA_PREFIX;
     * receivers and callers must use these exact strings for filters and keys to match.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132130.PlaylistManager.";
    private static final String EXTRA_PREFIX =   "com.fenvetor.virginia.PlaylistManager.";
    private static final String ACTION_LOAD =      ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =   ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =      ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =   ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =          ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =                        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =                EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =              EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID =       EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =                          EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =                               EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =                      EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String STATUS_PREFS_NAME =      ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS =   "STATUS";

    /**
     * Static, so the playlist outlives each short-lived service instance and stays readable
     * through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;        // the last loaded or expanded playlist
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, at the cancel action, so once cancelled every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    public Radio132130_PlaylistManager() {
        super("Radio132130_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string always comes from
     * name() in setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs;
        if((statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE)) != null) {
            if(statusPrefs.contains(PREFS_KEY_STATUS))
                status = PlaylistStatus.valueOf(statusPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so any broadcast sent after this call already sees the new
     * status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs;
        if((statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor statusEditor;
            if((statusEditor = statusPrefs.edit()) != null) {
                statusEditor.putString(PREFS_KEY_STATUS, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * intent never ends as STALE. The one-day default in onHandleIntent applies only when the
     * extra is absent.
     */
    static Intent createLoadTask(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132130_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is taken from the field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null)
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if(playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, failed, stale or throws. Status stays LOADING on
     * the cancelled path.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load() runs.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;

        try {
            // The time is taken before load() so the load's own duration is not counted as
            // playlist age.
            long now = System.currentTimeMillis();
            loader.load(this, playlistFilename);

            // return null if cancelled or failed
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() ||  loader.hasFailed())
                return playlist;

            // For example, with maxAgeMilliSecs 86400000 and a timestamp 3600000 ms before now,
            // age is 3600000, which lies in range, so the result is FRESH. A timestamp later than
            // now gives a negative age and STALE, unless max age is 0 or less.
            long age = now - loader.timestamp;
            if(maxAgeMilliSecs <= 0L || age >= 0L && age <= maxAgeMilliSecs) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            else
                setStatus(PlaylistStatus.STALE);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first to get
            // the separate NOT_FOUND status.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if(errorStatus != null)
            setStatus(errorStatus);

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver created in savePlaylist, so the status
        // check keeps an in-progress save from being cancelled on destroy.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;

        String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String playlistFilename;
            long maxAgeMilliSecs;
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A stale result returns null from loadPlaylist, so it leads to a not-loaded broadcast
            // whose status extra is STALE.
            maxAgeMilliSecs =   intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);// one day
            if(playlistFilename != null && !"".equals(playlistFilename)) {
                playlist =  loadPlaylist(playlistFilename, maxAgeMilliSecs);
                // A cancel from any source (the flag, the loader or the expander) turns the result
                // into CANCELLED_LOADING and an error broadcast, even if a playlist was loaded.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why no playlist came back, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already in currentPlaylist. With none, it goes straight
            // to ERROR_EXPANDING with no filename or id in the broadcast.
            Playlist sourcePlaylist = currentPlaylist;
            if((playlist = sourcePlaylist) != null) {
                Resources resources = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String[] files, titles, descriptions, trackTypes;
                String saveFilename, playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // The four resource ids default to 0, which is never a valid resource id, so
                // callers must supply all of them for getStringArray to succeed.
                filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. In that case savePlaylist reports
                // ERROR_SAVING after a successful expand.
                if(!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    saveAfterExpanding = true;

                // Checked before any work, so a cancel that arrived while an earlier request was
                // running stops this one early.
                if(cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null && (resources = getResources()) != null
                && (expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.website = playlist.website;
                    expander.imageUrl = playlist.imageUrl;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else
                    playlist = null;

                // Cancellation is checked again after build, because onStartCommand can cancel the
                // expander while addTracks runs.
                if(expander != null && expander.isCancelled()) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
                        // playlist, not the one that was loaded.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs inside the same worker call, so the stored status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(playlist, saveFilename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. If nothing is loaded, savePlaylist reports
            // ERROR_SAVING with the requested filename.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        // A null playlist, null filename or empty filename is rejected before any file is touched.
        if(playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader for writing and stored in the field that onDestroy
        // checks, which is why the SAVING status protects it from cancellation.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try {
            // SAVED and the saved broadcast are reached only if save() returns without an
            // IOException.
            loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, saveFilename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }
}
