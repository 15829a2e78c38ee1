/*
 * Runs playlist work on the single worker thread of an IntentService. A load intent reads a stored
 * playlist and checks its age, an expand intent rebuilds the current playlist from resource string
 * arrays and may then save it, and a save intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can query progress through the static helpers without binding. The playlist produced by a load
 * or expand is kept in a static field that later expand and save intents read, so they need a
 * prior successful load or a call to setCurrentPlaylist. Outcomes are sent as local broadcasts,
 * and a cancel intent takes effect as it arrives rather than after the queued work.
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
 * Loads, expands and saves playlists on a background thread and reports the results
 * through local broadcasts.
 */
public class Radio132115_PlaylistManager extends IntentService {

    /**
     * Service actions and broadcast actions share ACTION_PREFIX, which getActionPrefix exposes to
     * receivers; extras use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132115.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the status under the key "STATUS", written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.fenvetor.virginia.Radio132115.PlaylistManager";

    /**
     * CANCEL is acted on in onStartCommand; the other three actions are handled on the worker
     * thread in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    /**
     * Read only by the load action; zero or a negative value turns the staleness check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name the string arrays that expandPlaylist passes to the builder; a
     * missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the id, SAVED the filename, and ERROR the status plus whichever of filename and id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. The loader field also holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and checked by the load and expand paths after their work returns.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio132115_PlaylistManager() {
        super("Radio132115_PlaylistManager");
    }

    /** Use the broadcast manager so that the broadcasts don't change anything outside our app. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves a save in progress alone, because a saving loader also sits in
        // the loader field; a pending or running expander is cancelled in every case.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()))
            loader.state =Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * A CANCEL intent is handled here, before it is queued, so that the running work is
     * stopped at once and the service shuts down.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Marks both workers cancelled so that work already running can stop. The intent is still
        // queued by super, and onHandleIntent then ignores it.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader!=null)
                loader.state =Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander!=null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, // defaults to 24 hours
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename!=null && !"".equals(filename)) {
                    final Playlist pl=loadPlaylist(filename,maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || (loader!=null && loader.isCancelled()) ||
                            (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl!=null) {
                            if (pl!=null) {
                                final Intent broadcastIntent=new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist changes only on a successful load, so a
                                // failed load keeps the previous one for later expand and save
                                // intents.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,pl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so that setCurrentPlaylist cannot change the source
                // partway through expanding.
                final Playlist originalPlaylist=currentPlaylist;
                if (originalPlaylist!=null) {
                    final String originalPlaylistId=originalPlaylist.id;
                    // Every id must name a string array. The default 0 is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    final int  filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0),
                            titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0),
                            descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
                            trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true, so saving is
                    // attempted and savePlaylist reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpand=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before expanding starts returns at once, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist=(originalPlaylist!=null)
                                ?expandPlaylist(originalPlaylist,filesResId,titlesResId,descriptionsResId,trackTypesResId)
                                :null;
                    }
                    // A cancel that arrives while the builder runs is reported with the id of the
                    // original playlist.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is switched to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist!=null) {
                                final Intent broadcastIntent=new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // After this swap, a later save intent writes the expanded
                                // playlist rather than the loaded one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs within this same intent, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpand)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or set, pl is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist pl=currentPlaylist;
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Everything is done in onStartCommand when the intent arrives.
                // So, do nothing here.
            }
        }
    }

    /**
     * Explicit intent with no data URI, so it is delivered only to this service.
     */
    private static Intent createIntent(final Context context, String action) {
        return new Intent(action,null,context,Radio132115_PlaylistManager.class);
    }

    /**
     * A max age of 0 disables the staleness check, so a load started this way accepts a stored
     * playlist whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent=createIntent(context,ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0l);
        return intent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMs) {
        Playlist loadedPlaylist=null;
        loader=new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                final long now=System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled header leaves the status unchanged and returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled, so do nothing; a failed read is a loading error
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // within the default 86,400,000, so the playlist is FRESH. A timestamp later
                    // than now gives a negative age and counts as STALE.
                    final long ageMs=now-loader.timestamp;
                    if (maxAgeMs>0 &&(ageMs<0||ageMs>maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist=loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the loaded playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns null only when getResources gives null; otherwise the result is whatever the builder
     * produces from the four arrays.
     */
    private Playlist expandPlaylist(final Playlist pl, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int trackTypesResId)
    {
        Playlist expandedPlaylist=null;
        final Resources res=getResources();
        if (res!=null) {
            expander=new Playlist.PlaylistBuilder(pl.id,pl.name);
            if (expander!=null) {
                final String[] fileStrings=res.getStringArray(filesResId),
                        titles=res.getStringArray(titlesResId),
                        descriptions=res.getStringArray(descriptionsResId),
                        trackTypeStrings=res.getStringArray(trackTypesResId);
                // The builder is stored in the expander field so that onStartCommand and onDestroy
                // can cancel it while addTracks and build run.
                final Playlist.PlaylistBuilder builder=expander;
                // Copies the descriptive fields so the expanded playlist keeps the metadata of the
                // one it was built from.
                builder.description=pl.description;
                builder.category=pl.category;
                builder.author=pl.author;
                builder.version=pl.version;
                expandedPlaylist=builder.addTracks(fileStrings,titles,descriptions,trackTypeStrings).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING and an error
     * broadcast. Otherwise it broadcasts SAVED, or ERROR_SAVING when the write throws an
     * IOException.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader in the shared field; onDestroy relies on the SAVING
            // status to leave this one running.
            loader=new Playlist.PlaylistLoader(pl);
            if (loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns. Mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(final PlaylistStatus stat) {
        status=stat;
        // Also write to shared preferences so that this class can be queried without binding to its service.
        final SharedPreferences pref= getSharedPreferences(PREFS_NAME,0);
        if (pref!=null) {
            final SharedPreferences.Editor ed=pref.edit();
            if (ed!=null) {
                ed.putString("STATUS", stat.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored text must be a PlaylistStatus
     * constant name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus stat= PlaylistStatus.UNKNOWN;
        final SharedPreferences pref= ctxWrapper.getSharedPreferences(PREFS_NAME,0);
        if (pref!=null && pref.contains("STATUS")) {
            final String statName=pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            stat=PlaylistStatus.valueOf(statName);
        }
        return stat;
    }

    /**
     * The broadcast carries the status as it stands when this is called, so callers set the status
     * first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These helpers read shared preferences rather than the status field, so any component with a
     * context can call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) ==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus stat=readStatus(ctxWrapper);
        return stat==PlaylistStatus.LOADING || stat==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus stat=readStatus(ctxWrapper);
        return stat==PlaylistStatus.SAVING || stat==PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next expand or save intent will read.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
