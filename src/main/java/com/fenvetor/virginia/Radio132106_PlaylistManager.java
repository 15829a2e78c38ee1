/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context. Loading and expanding replace the static
 * currentPlaylist, which later EXPAND and SAVE requests read. A CANCEL intent is handled early in
 * onStartCommand on the main thread: it flags the loader and builder that the worker is using and
 * stops the service.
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
 * PlaylistManager is an {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Radio132106_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is set only after a successful load or
     * expansion, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
     * copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. loader holds either the load or the save object, whichever ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Only assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio132106_PlaylistManager() {
        super("Radio132106_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path dereferences this
        // field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its object in loader, so during SAVING it is left untouched and
        // a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	// Cancel any load in progress.
        	if (loader != null) {
        		if (loader.isRunning() || loader.isPending()) {
        			// Only flags the state. loadPlaylist reads isCancelled after load returns, and
        			// onHandleIntent then reports CANCELLED_LOADING.
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        	}
        }
        // Cancel any expansion in progress.
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
        // Called last, after both cancellations have been flagged.
        super.onDestroy();
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check in loadPlaylist.
     * Without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132106.PlaylistManager.action.LOAD", null,
                context, Radio132106_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Read the last stored playlist status from the shared preferences.
     * @param wrapper the context to read the preferences with.
     * @return the stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.fenvetor.virginia.Radio132106.PlaylistManager",
            Context.MODE_PRIVATE);
        // setStatus writes the enum's name(), so valueOf turns the stored string back into the
        // same constant.
        return prefs != null && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
    }

    /**
     * Shared prefix of every action and broadcast action string used here. The extra keys use a
     * different prefix and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.virginia.Radio132106.PlaylistManager.";
    }

    /**
     * Synchronously load a playlist, with optional checking to ensure that
     * it isn't more than a given age.
     * @param fileName the filename of the file containing the playlist.
     * @param maxAge the maximum time in milliseconds allowable between the
     * playlist creation time and the current time. Zero if no age checking is necessary.
     * @return the Playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that a CANCEL or onDestroy arriving on the main
        // thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before load runs, so a slow load does not add to the measured
                // age.
                long currentDate = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled open leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentDate - loader.timestamp;
                    // With maxAge 86400000, a playlist timestamped 90000000 ms ago is STALE, and
                    // one timestamped 1000 ms in the future gives a negative age and is also
                    // STALE. With maxAge 0 the age is ignored.
                    if (maxAge <= 0 || !(playlistAge < 0 || playlistAge > maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException because it is a subclass; otherwise the general
                // handler below would take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for a stale, cancelled, failed or missing playlist. The status that was set tells
        // these cases apart.
        return playlist;
    }

    /**
     * Set the current Playlist
     * @param playlist a Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio132106_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist to local storage.
     * @param playlist a playlist
     * @param fileName the file name to use for the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Missing input is reported as ERROR_SAVING with an error broadcast. broadcastError omits
        // the FILENAME extra when fileName is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load object in the shared field, which is why onDestroy skips it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        	// This shouldn't happen, but return if it does.
        	return;
        }

        try {
            loader.save(this, fileName);
            // SAVED is stored before the broadcast goes out, so a receiver that queries the status
            // sees the new value.
            setStatus(PlaylistStatus.SAVED);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(bcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Persisting the status lets the static queries read it from outside this instance. commit
     * writes synchronously, so the stored value is up to date before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.virginia.Radio132106.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first and then call this. The
     * optional extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
	        bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
	        bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        // An expansion also counts as saving, since it may end in a save.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.fenvetor.virginia.Radio132106.PlaylistManager.action.LOAD".equals(action)) {

            // Set before the filename is validated, so isLoading is true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms when the extra is absent. createLoadIntent always supplies
            // 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // The cancel checks come after loadPlaylist, so a cancellation that lands during the
            // load wins even if a playlist was returned.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist == null) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                // after a cancelled open.
                bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
                bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(bcastIntent);
            } else {
                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success, so a failed load leaves the
                    // previous playlist in place.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
                    bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
        } else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.action.EXPAND".equals(action)) {

            // Set first so that isExpanding, isLoading and isSaving all report true while the
            // expansion runs.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Keep a reference to the current playlist, which at this point hasn't been expanded.
            Playlist oldPlaylist = null;
            if (currentPlaylist != null) {
                oldPlaylist = currentPlaylist;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String oldPlaylistId = null;
            if (oldPlaylist != null) {
                oldPlaylistId = oldPlaylist.id;
            }

            // These resource ids name the four parallel string arrays of track data. Each defaults
            // to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null fileName passes this test, so the flag is still read. A save that follows
            // then fails in savePlaylist with ERROR_SAVING.
            if (!"".equals(fileName)) {
                saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (!cancelled) {
                if (oldPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder keeps the old playlist's id and title. The description,
                        // image, category and language are copied next, and tracks come from the
                        // four resource arrays.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null)
                        {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.image = oldPlaylist.image;
                            expander.category = oldPlaylist.category;
                            expander.language = oldPlaylist.language;
                            playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }

            // Catches a cancel that reached the builder while addTracks or build was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears about the expansion before currentPlaylist is swapped and the
                // broadcast is sent.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }

                if (saveAfterExpanding) {
                    // Runs on this same worker thread, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        } else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets this status again. A null currentPlaylist or a missing fileName
            // ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent is delivered, not after earlier
            // queued work, so it can reach the loader and builder currently in use.
            if ("com.fenvetor.virginia.Radio132106.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and it does nothing when it later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
