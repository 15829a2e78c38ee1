/*
 * Loads a playlist from a file, expands the most recent playlist with tracks taken from
 * string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * Requests arrive as intents and are handled one at a time on the IntentService worker thread.
 * Cancel requests are intercepted in onStartCommand on the main thread and set volatile flags that
 * the worker checks. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static checks can report progress without a service instance. The loaded or
 * expanded playlist is kept in a static field, which is how EXPAND and SAVE find the playlist they
 * act on.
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

public class Radio132103_PlaylistManager extends android.app.IntentService
{
    /**
     * Base for action and broadcast names, and also the name of the shared-preferences file.
     */
    private static final String PREFIX = "com.fenvetor.virginia.Radio132103.PlaylistManager";
    
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager";
    
    /**
     * Shared by every instance in the process and not persisted. LOAD and EXPAND replace it on
     * success, while EXPAND and SAVE read it, so a SAVE in a fresh process finds null and ends in
     * ERROR_SAVING.
     */
    private static Playlist lastPlaylist = null;
    
    private static final String MANAGER_PREFS = PREFIX;
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Mirror of the persisted status. broadcastError and the not-loaded broadcast read it, so it
     * must be set before they are sent; onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public static final String ACTION_LOAD   = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE   = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    
    public static final String EXTRA_FILENAME             = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + ".extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS               = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; 
    
    public static final String BROADCAST_ERROR            = PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED   = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Set on the main thread in onStartCommand and read by the worker. It is never cleared, so
     * every later LOAD or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the loader of the current load or save, so cancel and onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    
    /**
     * Holds the builder of the current expansion, for the same reason.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    
    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts reach only receivers in
     * this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;
    
    // Constructor
    public Radio132103_PlaylistManager()
    {
        super(Radio132103_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent i = new Intent(ACTION_LOAD, null, context, 
                              Radio132103_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or the file
     * is missing. Every case except cancellation sets the matching status, and the caller detects
     * cancellation by checking the flags afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                // A cancelled load returns null without setting a status; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled())
                    return playlist;
                
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
                long loadedAt = playlistLoader.timestamp;
                long age = now - loadedAt;
                // A max age of 0 or less skips this check. Example: with a max age of 86400000
                // (one day), a file stamped 90000000 ms before now gives an age of 90000000 >
                // 86400000, so the result is STALE and null; a timestamp later than now gives a
                // negative age and is also stale.
                if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist is passed on to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other I/O errors so the not-loaded broadcast
                // can carry NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);                
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so any context can check progress even while the service is not
     * running; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored name matches no
                // constant.
                status = Enum.valueOf(PlaylistStatus.class, statusName);
            }
        }       
        
        return status;
    }
    
    /**
     * Adds the trailing dot that the constant lacks.
     */
    public static String getPrefix()
    {
        return PREFIX + ".";
    }
    
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED. A null playlist,
     * a null or empty filename, or an IOException each end in ERROR_SAVING plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if (playlist != null && filename != null && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy sees it; because the status is SAVING,
            // onDestroy leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast that the playlist was saved
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Include metadata
                    i.putExtra(EXTRA_FILENAME, filename);
                    // Sent after SAVED is stored, so a receiver that calls readStatus sees SAVED.
                    broadcaster.sendBroadcast(i);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
                return;
        }
        
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING); 
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a static status check made right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
    	if (prefs != null)
    	{
    	    SharedPreferences.Editor ed = prefs.edit();
    	    if (ed != null)
    	    {
        		ed.putString(STATUS_KEY, newStatus.name());
        		ed.commit();
    	    }
    	}
    }
    
    /**
     * Reads the current status field instead of taking a parameter, which is why every caller sets
     * the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error together with the current status
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Include metadata
        i.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist ID are optional extras, so receivers must handle their
        // absence.
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);       
    }
    
    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }
   
    /**
     * This check and the two below compare only the persisted status, which stays LOADING,
     * EXPANDING or SAVING if the process ends in the middle of a task.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because the service context is usable only from onCreate on.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load is cancelled, by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // An expansion is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        	playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent i)
    {
        if (i == null)
            return;
        
        String action = i.getAction();
        
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before validation so the static checks see it; a null or empty
            // filename then turns it into ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = i.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked first, whether it came through the flag, the loader
                // state or a leftover cancelled expander, because loadPlaylist returns null on
                // cancel just as it does on failure.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
                    (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                    	// Broadcast information about the freshly loaded playlist
						Intent broadcastIntent = new Intent();
						// lastPlaylist is set before sending, so a receiver that calls
						// getLastPlaylist gets this playlist.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Include metadata
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Broadcast that the playlist could not be loaded
                    Intent i2 = new Intent();
                    i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why the load produced nothing: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    i2.putExtra(EXTRA_STATUS, status.name());
                    i2.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i2);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever LOAD or EXPAND stored last; with none, the request ends
            // in ERROR_EXPANDING with neither a filename nor an ID.
            Playlist playlist = lastPlaylist;
            Playlist expandedPlaylist = null;
        	String playlistId = null;
            
        	// The last playlist is the one we expand.
            if (playlist != null)
            {
            	playlistId = playlist.id;
            	
	            // Each ID defaults to 0, and getStringArray throws Resources.NotFoundException for
	            // an ID with no array, so all four extras must be supplied.
	            int filesResId           = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId          = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId    = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId      = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename          = i.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so the save flag is read and savePlaylist then
                // reports ERROR_SAVING; only an empty filename rules out saving.
                if (!"".equals(filename))
                    saveAfterExpanding    = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // A cancel that arrived before this point ends the request before any builder is
                // created.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                    	playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    	if (playlistExpander != null)
                    	{
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // Copies the source fields so the expanded playlist keeps the
                            // original's source and extra data; the ID and name go in through the
                            // builder constructor.
                            playlistExpander.sourceUri = playlist.sourceUri;
                            playlistExpander.sourceType = playlist.sourceType;
                            playlistExpander.baseUrl = playlist.baseUrl;
                            playlistExpander.extra = playlist.extra;
                            expandedPlaylist = 
                                    playlistExpander.
                                         addTracks(fileNames, titles, 
                                                     descriptions, trackTypes).
                                     build();
                    	}
                    }
                }
                
                // Catches a cancel made during the build. The builder stays in its field, so a
                // later LOAD in this instance also counts as cancelled.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
					// EXPANDED is stored and AudioService notified before the broadcast and before
					// any save, which then moves the status to SAVING and on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
                    	// Broadcast information about the expanded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Include metadata
                        lastPlaylist = expandedPlaylist;
                        // Only the ID is sent; receivers get the expanded playlist itself from
                        // getLastPlaylist, which was updated just above.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                 expandedPlaylist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);                    
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is set here and again inside savePlaylist when the inputs are valid; with
            // invalid inputs it goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = lastPlaylist;
            String filename = i.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent i, int flags, int startId) 
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a task already running on the worker thread.
        if (i != null)
        {
            String action = i.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service triggers onDestroy, which also cancels the loader and
                // expander.
                stopSelf();
            }
        }
        
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(i, flags, startId);
    }
}
