/*
 * Runs playlist load, expand and save requests one at a time as an Android IntentService, keyed by
 * action strings built from getActionPrefix(). A LOAD reads an XML playlist file through
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. An EXPAND builds a
 * fuller playlist from that current one plus four string-array resources via
 * Playlist.PlaylistBuilder, and can then save it. A SAVE writes currentPlaylist back to a file.
 * Each status change is kept both in the status field and in SharedPreferences, so the static
 * status checks can read it from any ContextWrapper, and outcomes go out as local broadcasts.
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
 * onHandleIntent runs on the IntentService worker thread while onStartCommand and onDestroy run on
 * the main thread, which is why the fields touched by both are volatile.
 */
public class Radio132119_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * broadcastError and the not-loaded broadcast copy this name into their STATUS extra, so
     * setStatus must run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and never cleared here, so after it is set each
     * later LOAD and EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, used for both loading and saving; onStartCommand and
     * onDestroy mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Obtained in onCreate; every broadcast goes through it, so no request may be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    public Radio132119_PlaylistManager() {
        super("Radio132119_PlaylistManager");
    }

    /**
     * Its max age of 0 turns off the staleness check in loadPlaylistFile, so any readable file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context c, String file) {
        Intent i = new Intent("com.fenvetor.virginia.Radio132119.PlaylistManager.action.LOAD", null, c, Radio132119_PlaylistManager.class);
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", file);
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found a stale file
     * or threw; in each null case except cancellation the status explaining why is already set.
     * Only a FRESH result is passed on to AudioService.
     */
    private Playlist loadPlaylistFile(String aXmlFilename, long aMaxAgeMilliSecs) {
        long now, fileTimeStamp, fileAgeMilliSecs;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Captured before loading, so the file age is measured from when the load began.
            now = System.currentTimeMillis();

            loader.load(this, aXmlFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // See how old loaded playlist file is
            fileTimeStamp = loader.timestamp;
            // For example, with the one-day default of 86400000 ms and a file stamped 172800000 ms
            // before now, the age is 172800000, which exceeds the limit and gives STALE.
            fileAgeMilliSecs = now - fileTimeStamp;

            // With a max age set, a playlist file older than it (or dated in the future) is stale
            if (aMaxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > aMaxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers without a service instance can query it; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper p) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot; setStatus uses the
		// same name, so the two read and write one store.
		SharedPreferences settings = p.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (settings != null && settings.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.fenvetor.virginia.Radio132119.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED with the file
     * name on success; a null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist aPlaylist, String aXmlFilename) {
        if (aPlaylist == null || aXmlFilename == null || "".equals(aXmlFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aXmlFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reassigning loader for the save is why onDestroy leaves the loader alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(aPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, aXmlFilename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a message about successful save
            Intent e = new Intent();
            e.setAction(Radio132119_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            e.addCategory(Intent.CATEGORY_DEFAULT);
            e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", aXmlFilename);
            broadcaster.sendBroadcast(e);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aXmlFilename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString("STATUS", aStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Carries the current status name, plus the file name and playlist id only when they are not
     * null; LOAD failures pass a file name, EXPAND failures a playlist id.
     */
    private void broadcastError(String aXmlFilename, String aPlaylistId) {
        Intent e = new Intent();
        e.setAction(Radio132119_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
        if (aXmlFilename != null) {
            e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", aXmlFilename);
        }
        if (aPlaylistId != null) {
            e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }
        broadcaster.sendBroadcast(e);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, not the field, so they reflect the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper p) {
        return (readStatus(p) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper p) {
        PlaylistStatus s = readStatus(p);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper p) {
        PlaylistStatus s = readStatus(p);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result below is reported through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the one writing the file, so it is not marked cancelled and
        // the save can run to its end; the builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loader if running, but only if not saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel builder if running
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistLoaded = null;
        Playlist playlistExpanded = null;
        String playlistXmlFilename, playlistId;
        Intent broadcastIntent;
        int playlistFilesResId, playlistTitlesResId, playlistDescriptionsResId, playlistTrackTypesResId;

        if (intent != null) {
            final String action = intent.getAction();
            // Each action branch ends in a return, so one intent runs at most one branch, and an
            // unknown action or a null intent does nothing.
            if ((Radio132119_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                playlistXmlFilename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0, which disables the age check.
                long maxAge = intent.getLongExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);   // 1 day

                // If no filename was provided, return
                if (playlistXmlFilename == null || "".equals(playlistXmlFilename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistXmlFilename, null);
                    return;
                }
                // Load playlist
                playlistLoaded = loadPlaylistFile(playlistXmlFilename, maxAge);

                // Was request cancelled by user?
                if (cancelled || (loader != null && loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    // Checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylistFile left the status at LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistXmlFilename, null);
                    return;
                }
                // If no playlist was loaded, no further action is required
                if (playlistLoaded == null) {
                    Intent e = new Intent();
                    e.setAction(Radio132119_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    e.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded (STALE, NOT_FOUND, ERROR_LOADING). If the
                    // loader itself failed, the status is ERROR_LOADING.
                    e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
                    e.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", playlistXmlFilename);
                    broadcaster.sendBroadcast(e);
                    return;
                }
                // Broadcast a message about successful load
                if (playlistLoaded != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio132119_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlistLoaded;
                    broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", playlistXmlFilename);
                    broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Expands the current playlist rather than anything carried in the intent, so a LOAD
            // must have succeeded, or setCurrentPlaylist been called, first.
            if ((Radio132119_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // passed to addTracks in the order files, titles, descriptions, track types.
                playlistFilesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
                playlistTitlesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", 0);
                playlistDescriptionsResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                playlistTrackTypesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                playlistId = playlistToExpand.id;

                String streamFilter = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
                // Here FILENAME is the save target. Saving needs SAVE_AFTER_EXPANDING true and a
                // name other than the empty string; a missing name still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean savePlaylistWhenDone = (!"".equals(streamFilter) && intent.getBooleanExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Checked before any resource is read, so a cancel that arrived while this request
                // waited in the queue skips the build entirely.
                if (cancelled) {
                    // Report that the request was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    // Get resources for building the playlist
                    Resources res = getResources();
                    if (res != null) {
                        // Expand the loaded playlist
                        builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        // The copied fields keep the source playlist's description, info, creator
                        // and image; only the tracks come from the resource arrays.
                        if (builder != null) {
                            String[] playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes;
                            playlistFiles = res.getStringArray(playlistFilesResId);
                            playlistTitles = res.getStringArray(playlistTitlesResId);
                            playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                            playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
                            builder.description = playlistToExpand.description;
                            builder.info = playlistToExpand.info;
                            builder.creator = playlistToExpand.creator;
                            builder.image = playlistToExpand.image;
                            playlistExpanded = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
                // Was request cancelled by user?
                if (builder != null && builder.isCancelled()) {
                    // A cancel during the build is reported as CANCELLED_EXPANDING even when build
                    // returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If no playlist was expanded, return error
                if (playlistExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService is told before the broadcast, and currentPlaylist is replaced only
                // after that.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistExpanded);

                if (playlistExpanded != null) {
                    // Broadcast a message about successful expansion
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio132119_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistExpanded;
                    broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
                // and then either PLAYLIST_SAVED or ERROR.
                if (savePlaylistWhenDone) {
                    savePlaylist(playlistExpanded, streamFilter);
                }
                return;
            }

            if ((Radio132119_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave;
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // ERROR.
                playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME"));
                return;
            }

            if ((Radio132119_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Note - the service is already stopped in onStartCommand on receipt of the intent
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because the worker thread may be busy with a queued
            // request; the flags set here are seen by that running request.
            if ((Radio132119_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                // Cancel loader if running
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel builder if running
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation of any loader or
                // builder still pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
