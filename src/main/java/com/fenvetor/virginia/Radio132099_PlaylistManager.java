/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, and saves a
 * playlist, one intent at a time on the IntentService worker thread. Each step writes its status
 * to private SharedPreferences, so the static readStatus and isBusy helpers can report progress to
 * other components. Results go out as local broadcasts that carry the filename, the playlist id or
 * the status name. The loaded or expanded playlist is kept in the static sharedPlaylist, which
 * EXPAND and SAVE read, so LOAD or setSharedPlaylist must come first. CANCEL is handled on the
 * main thread in onStartCommand; the volatile fields let the worker thread see that cancel.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132099_PlaylistManager extends IntentService {

    // Action prefix for this playlist manager.
    private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132099.PlaylistManager.";
    // Prefix of the extras carried by the intents of this playlist manager.
    private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the last status; readStatus opens it from
     * any ContextWrapper, so code outside the service can query it.
     */
    private static final String PREFS_NAME = "com.fenvetor.virginia.Radio132099.PlaylistManager";
    /**
     * Key under which updateStatus stores the status enum's name().
     */
    private static final String LAST_STATUS_PREF = "STATUS";



    // Defines and instantiates an action string for the Intent.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Builds a new playlist from the resource arrays named in the extras, reusing sharedPlaylist's
     * id and metadata.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    /**
     * Saves whatever sharedPlaylist currently holds to the file in FILENAME_EXTRA.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand, on the main thread; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";


    /**
     * Sent after a successful save, with the filename as an extra.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the filename and the loaded playlist's id; sharedPlaylist is already set when it is
     * sent.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name (NOT_FOUND, STALE or ERROR_LOADING) and the filename.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the expanded playlist's id; sharedPlaylist already points to the expanded playlist.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";


    /**
     * Carries the current status name, plus the filename or playlist id when the caller passes
     * them non-null.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    /**
     * Value is a PlaylistStatus name() string, which readers can turn back into the enum with
     * valueOf.
     */
    private static final String STATUS_EXTRA = EXTRA_PREFIX
            + "extra.STATUS";

    /**
     * Milliseconds. A value of 0 or less turns the age check off; when the extra is absent,
     * onHandleIntent uses one day (86400000).
     */
    public static final String MAX_AGE_EXTRA = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX
            + "extra.FILENAME";
    /**
     * The four resource-id extras name string arrays, which are passed side by side to the
     * builder's addTracks; a missing extra reads as 0.
     */
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only together with a filename; an empty filename turns saving off.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Status used before any update and when the preferences hold no stored status.
     */
    private static final PlaylistStatus NULL_STATUS = PlaylistStatus.UNKNOWN;

    // To load, save and expand playlists
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running build from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    // The running status of this service
    private volatile PlaylistStatus status = NULL_STATUS;

    /**
     * Set by CANCEL on the main thread and read by onHandleIntent on the worker thread; this code
     * never sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; LOAD and EXPAND write it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled; all results go through it to
     * receivers in the same process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio132099_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio132099_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to perform action LOAD on the
     * given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename) {
        // Explicit intent: the action selects the branch in onHandleIntent, and the component
        // class routes it to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio132099_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        // A max age of 0 turns the staleness check off, so any readable file is treated as fresh.
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled. If the loader
     * ends cancelled without throwing, no status is written here and the caller's status stays in
     * place; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filepath, final long maxAge) {

        // Stays null unless the load finishes fresh.
        Playlist retval = null;

        // A new loader for each call replaces the field, so a cancel from onStartCommand reaches
        // the load in progress.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return retval;
        }

        PlaylistStatus newStatus = null;
        try {

            // Taken before loading, so age is measured from the start of the load. Example: with
            // maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge and the
            // result is STALE; a timestamp later than now gives a negative age, which is also
            // STALE.
            long now = System.currentTimeMillis();

            this.loader.load(this, filepath);

            // A loader that was cancelled but did not fail falls through both branches and leaves
            // newStatus null.
            if (!(this.loader.isCancelled() || this.loader.hasFailed())) {

                long age = now - this.loader.timestamp;

                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Too old, consider stale
                    newStatus = PlaylistStatus.STALE;
                } else {
                    retval = this.loader.getPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    // AudioService hears about the playlist here, before the status is written and
                    // before onHandleIntent sends its broadcast.
                    AudioService.onPlaylistLoaded(retval);
                }

            } else if (this.loader.hasFailed()) {
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is an IOException, so it must be caught first to be reported
            // as NOT_FOUND rather than ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Null only after a cancel without a failure, which leaves the LOADING status set by
        // onHandleIntent in place.
        if (newStatus != null) {
            updateStatus(newStatus);

        }

        return retval;

    }

    /**
     * Static, so activities can check progress without binding to the service; it returns UNKNOWN
     * when no status has been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus retval = NULL_STATUS;

        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(LAST_STATUS_PREF)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; updateStatus writes only name() values.
                retval = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS_PREF,
                        NULL_STATUS.name()));
            }
        }

        return retval;
    }

    public static String getActionPrefix() {
        return Radio132099_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Lets another component provide the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        Radio132099_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Any null or empty argument, or an IOException while writing, ends in ERROR_SAVING plus an
     * error broadcast with the filepath. Success goes from SAVING to SAVED and sends
     * ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filepath) {

        if (playlist != null && filepath != null && !"".equals(filepath)) {

            this.updateStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to write it; onDestroy does not cancel it while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {

                this.loader.save(this, filepath);
                this.updateStatus(PlaylistStatus.SAVED);

                // Notify listeners that the playlist has been saved
                Intent refreshIntent = new Intent();
                refreshIntent
                        .setAction(Radio132099_PlaylistManager.ACTION_PLAYLIST_SAVED);
                refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                refreshIntent.putExtra(
                        Radio132099_PlaylistManager.FILENAME_EXTRA, filepath);

                broadcastManager.sendBroadcast(refreshIntent);

                // Returns early so the error status and broadcast below run only on failure.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filepath, null);

    }

    /**
     * Sets the in-memory status that broadcastError reads, and persists it for readStatus.
     */
    private void updateStatus(final PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(LAST_STATUS_PREF, newStatus.name());

                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }

    }

    /**
     * Reads this.status, so every caller sets the status before calling.
     */
    private void broadcastError(final String filepath, final String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent
                .putExtra(Radio132099_PlaylistManager.STATUS_EXTRA, this.status.name());

        if (filepath != null) {
            errorIntent.putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA, filepath);
        }

        if (playlistId != null) {
            errorIntent.putExtra(Radio132099_PlaylistManager.PLAYLIST_ID_EXTRA,
                    playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);

    }


    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not the in-memory one, so they work from
     * any context.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as busy for both loading and saving.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);

    }

    static boolean isBusySaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);

    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs; every broadcast in this class uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // While SAVING, the loader is left as it is; otherwise a running or pending load is marked
        // CANCELLED, which loadPlaylist detects through isCancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // A build still pending or running is cancelled; one that has finished is left alone.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted before the file is read, so isBusyLoading is true for the whole load.
                this.updateStatus(PlaylistStatus.LOADING);

                final String filepath = intent
                        .getStringExtra(Radio132099_PlaylistManager.FILENAME_EXTRA);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(
                        Radio132099_PlaylistManager.MAX_AGE_EXTRA,
                        86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING below.
                if (filepath != null && !"".equals(filepath)) {

                    Playlist playlist = this.loadPlaylist(filepath, maxAgeMillis);

                    // Cancellation wins even when a playlist did load: it is not stored in
                    // sharedPlaylist and an error broadcast is sent instead.
                    if (this.cancelled
                            || (this.loader != null && this.loader
                            .isCancelled())
                            || (this.expander != null && this.expander
                            .isCancelled())) {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filepath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent refreshIntent = new Intent();
                            refreshIntent
                                    .setAction(Radio132099_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers can read it with
                            // getSharedPlaylist.
                            Radio132099_PlaylistManager.sharedPlaylist = playlist;
                            refreshIntent
                                    .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA,
                                            filepath);
                            refreshIntent.putExtra(
                                    PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(refreshIntent);

                        }
                    } else {
                        // Playlist not loaded for whatever reason, so we need to
                        // let the listeners know. Status will have previously been
                        // updated.
                        Intent refreshIntent = new Intent();
                        refreshIntent
                                .setAction(Radio132099_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This holds NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                        refreshIntent
                                .putExtra(STATUS_EXTRA, this.status.name());
                        refreshIntent
                                .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA,
                                        filepath);
                        broadcastManager.sendBroadcast(refreshIntent);

                    }

                } else {
                    // Reached only for a missing or empty filename; the error broadcast then
                    // carries no filename, or an empty one.
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filepath, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Persisted first, so isExpanding, isBusyLoading and isBusySaving are all true for
                // the whole build.
                this.updateStatus(PlaylistStatus.EXPANDING);

                // A null shared playlist skips everything and ends in ERROR_EXPANDING with no id.
                Playlist playlist = sharedPlaylist;
                Playlist expanded = null;

                if (playlist != null) {

                    final int filesResId = intent.getIntExtra(
                            Radio132099_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(
                            Radio132099_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Radio132099_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filepath = intent
                            .getStringExtra(Radio132099_PlaylistManager.FILENAME_EXTRA);

                    // A filename of "" turns saving off even if the flag is true.
                    final boolean save = (!"".equals(filepath) && intent
                            .getBooleanExtra(
                                    Radio132099_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA,
                                    false));

                    // The flag is checked only once, before building; a cancel that arrives during
                    // the build is detected through expander.isCancelled below.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the source playlist's id and title;
                            // description, imageUrl, author and category are copied, and the
                            // tracks come only from the resource arrays.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);

                            if (this.expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;

                                expanded = this.expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();

                            }
                        }

                    }

                    // A build cancelled from the main thread is checked after build() returns; its
                    // result is dropped, and sharedPlaylist is left unchanged.
                    if (this.expander != null) {
                        boolean cancelledExpanding = this.expander.isCancelled();

                        if (cancelledExpanding) {
                            this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlist.id);
                            return;
                        }

                    }

                    if (expanded != null) {

                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before sharedPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent refreshIntent = new Intent();
                            refreshIntent
                                    .setAction(Radio132099_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            refreshIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // version.
                            Radio132099_PlaylistManager.sharedPlaylist = 
                                    expanded;

                            refreshIntent.putExtra(
                                    PLAYLIST_ID_EXTRA, expanded.id);

                            broadcastManager.sendBroadcast(refreshIntent);

                        }

                        if (save) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded, filepath);
                            return;

                        }

                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null,
                                playlist.id);
                        return;
                    }

                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this one marks the service busy before
                // the filename is read.
                this.updateStatus(PlaylistStatus.SAVING);

                final String filepath = intent
                        .getStringExtra(Radio132099_PlaylistManager.FILENAME_EXTRA);
                // Saves whatever sharedPlaylist holds; if it is null, the result is ERROR_SAVING.
                this.savePlaylist(sharedPlaylist, filepath);

            } else if (ACTION_CANCEL.equals(action)) {
                // Let onStartCommand do the stuff
                ;
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel can reach a load or build that is blocking the
        // worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                if (this.loader != null) {
                    // Marks the loader cancelled even while saving, unlike onDestroy.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf() asks the service to stop; onDestroy then cancels any pending loader
                // or expander again.
                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
