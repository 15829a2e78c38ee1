/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a volatile
 * field and to private shared preferences. Other components read progress through readStatus and
 * the is… helpers without binding to the service. A successful load or expand replaces the static
 * current playlist, and expand and save act on whatever playlist is stored there. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags and cancels the active loader
 * or builder; onHandleIntent checks those flags after the work returns.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.virginia.Playlist.PlaylistBuilder;
import com.fenvetor.virginia.Playlist.PlaylistLoader;
import com.fenvetor.virginia.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling {@link Intent}s
 * in a background service thread, enabling
 * the application UI to remain responsive.
 * <p/>
 * Supports loading, expanding, saving and cancelling a playlist.
 * The current status is kept in shared preferences and results
 * are sent as local broadcasts.
 */
public class Radio132104_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
     * match them; extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132104.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.extra.";

    public static final String ACTION_LOAD_PLAYLIST_TASK = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST_TASK = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST_TASK = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_TASK = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STORAGE_AREA_NAME = "com.fenvetor.virginia.Radio132104.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Max age used when a load intent carries no max-age extra, so a file saved two days ago (age
     * 172800000) is reported STALE; createLoadIntent always sets the extra to 0, so this default
     * never applies to intents built there.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so it outlives the service instance that IntentService stops once its queue is
     * empty, and later expand or save intents can read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 turns off the age check in loadPlaylist, so a saved file is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST_TASK,
                null, context, Radio132104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public Radio132104_PlaylistManager() {
        super("Radio132104_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. The status is
     * left unchanged when cancelled and is ERROR_LOADING when failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is read before load runs, so the time spent loading does not
                // count toward the file's age.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                // On cancellation no status is written here; onHandleIntent sees
                // loader.isCancelled() and sets CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // For example, with maxAgeMillis 86400000 and a file stamped 3600000 ms
                        // before the start, the age is 3600000 and the load is FRESH. A timestamp
                        // later than the start gives a negative age, which also falls to STALE.
                        long currentAge = startTimeMillis - loader.timestamp;
                        if (maxAgeMillis <= 0) {
                            // max age check disabled, always OK
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist before onHandleIntent stores it as
                            // current and broadcasts it.
                            AudioService.onPlaylistLoaded(result);
                        } else if (currentAge >= 0 && currentAge <= maxAgeMillis) {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e1) {
                // A missing file is reported as NOT_FOUND, not ERROR_LOADING, so listeners can
                // tell the two apart from EXTRA_STATUS in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // With no playlist, or a null or empty name, nothing is written and ERROR_SAVING goes out
        // in an error broadcast.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field for the save. onDestroy skips cancelling the loader
            // while status is SAVING, so a save that is under way is left to finish.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call in another component sees the new
        // value as soon as this method returns.
        SharedPreferences preferences = getSharedPreferences(STORAGE_AREA_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels in EXTRA_STATUS so receivers learn which failure occurred.
     * oldPlaylistId is passed on expand failures, where that playlist stays current.
     */
    private void broadcastError(String fileName, String oldPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (oldPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the last status
     * written by any task, such as FRESH or SAVED, until the next task overwrites it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(STORAGE_AREA_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_PLAYLIST_STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            } else {
                result = PlaylistStatus.UNKNOWN;
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted value. A status such as EXPANDING therefore stays in
     * preferences if the process ends before the task writes its final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and it is set here before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, and this is skipped while saving;
        // the builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = LoadState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST_TASK.equals(action)) {
                // LOADING is written before the filename check, so even an invalid request moves
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Zero or a negative value turns off the age check; a missing extra means one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes precedence over the result. If the load finished with FRESH
                // and AudioService was already notified, the status still becomes
                // CANCELLED_LOADING and the current playlist is not replaced.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored as current before the broadcast, so receivers
                        // that call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(newPlaylist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // A null result leaves NOT_FOUND, STALE or ERROR_LOADING as the status set by
                    // loadPlaylist, and that value is sent in EXTRA_STATUS.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST_TASK.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist startPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                // Expanding needs a loaded current playlist; without one the task reports
                // ERROR_EXPANDING with no playlist id.
                if (startPlaylist != null) {
                    String oldPlaylistId = startPlaylist.id;
                    // Missing resource-id extras default to 0 and are passed straight to
                    // getStringArray.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null file name makes !"".equals(null) true, so the flag alone
                    // decides, and savePlaylist then reports ERROR_SAVING. An empty name turns
                    // saving off.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.id);
                        return;
                    } else {
                        if (startPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new builder is made for each expand and kept in the field, so
                                // onStartCommand and onDestroy can cancel it.
                                expander = new PlaylistBuilder(startPlaylist.id, startPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The builder is seeded with the current playlist's arrays;
                                    // the resource arrays are passed separately to addTracks.
                                    expander.fileNames = startPlaylist.fileNames;
                                    expander.descriptions = startPlaylist.descriptions;
                                    expander.titles = startPlaylist.titles;
                                    expander.trackTypes = startPlaylist.trackTypes;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expand reports the old playlist's id, and the current playlist
                    // stays unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // The order is EXPANDED status, then the AudioService notice, then the
                        // current-playlist swap and broadcast, then an optional save. The save
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST_TASK.equals(action)) {
                // SAVING is also set inside savePlaylist; the status ends as SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
                // Do nothing: handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread while the worker may be busy, so cancellation can reach a
     * running load or expand. The cancel intent is still passed to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also brings on onDestroy, which cancels the loader and
                // builder again unless a save is running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
