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
 * PlaylistManager handles the loading, saving, and expanding of playlists.
 * 
 * Playlists are loaded and saved asynchronously using an IntentService. The
 * service loads or saves a particular playlist resource in the background and
 * broadcasts the name or ID of the resource to any listeners when the loading
 * or saving is complete or an error has occurred.
 * 
 */
public class Radio132121_PlaylistManager extends IntentService
{
    // Command actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Broadcast actions
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // Extras
    static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Static fields
    // Keeps track of the currently loaded playlist.
    private static Playlist currentPlaylist;
    
    // Fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and read or cancel
     * these while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    // Constructor
    public Radio132121_PlaylistManager()
    {
        super("Radio132121_PlaylistManager");
    }
    
    // Creates an Intent that will load the playlist resource having the
    // given filename regardless of its age.
    static Intent buildLoadIntent(Context context, String filename)
    {
        // create intent for loading the requested playlist, max age of
        // 0 means the playlist will be loaded regardless of its age
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null on every failure. A stale, missing or unreadable file or a failed loader sets
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader returns without changing the status.
     * Only a fresh load reaches AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // create new loader
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        
        if(loader == null)
        {
            return playlist;
        }
        
        try
        {
            // read the saved playlist data
            long requestTime = System.currentTimeMillis();
            // requestTime is taken before this call, so the time spent reading doesn't count
            // toward the playlist's age.
            loader.load(this, filename);
            
            if(loader.isCancelled() || loader.hasFailed())
            {
                if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // check if loaded playlist is not fresh
            long ageMilliseconds = requestTime - loader.timestamp;
            // A max age of 0 or less skips the check entirely. A negative age means the timestamp
            // is later than the request, and it counts as stale.
            if(maxAgeMillis > 0)
            {
                if(ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)
                {
                    setStatus(PlaylistStatus.STALE);
                    // STALE reaches listeners through EXTRA_STATUS on the NOT_LOADED broadcast.
                    return null;
                }
            }
            
            // get playlist and hand it to the audio service
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Called before currentPlaylist is updated and before the LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e)
        {
            // This catch must stay above the IOException catch, its superclass, because Java
            // rejects the reverse order.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    
    /**
     * Returns the last known playlist loading/saving status.
     * 
     * @return The last known status of the PlaylistManager service.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // Must match the file name used in setStatus().
        SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.virginia.Radio132121.PlaylistManager",
                Context.MODE_PRIVATE);
        
        // retrieve last known state of this service
        if(prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.fenvetor.virginia.Radio132121.PlaylistManager.";
    }

    /**
     * Sets the playlist that will be loaded/expanded or saved.
     * 
     * @param playlist The playlist to be loaded/expanded or saved.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the specified playlist in the background.
     * 
     * @param playlist The playlist to be saved.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // make sure playlist and filename are valid
        if(playlist == null || filename == null || "".equals(filename))
        {
            // send broadcast (error saving)
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Needed when called after expanding, where the status is EXPANDED rather than SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // create new saver
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        {
            return;
        }
        
        try
        {
            loader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            // Skips the error broadcast below, which is reached only after an IOException.
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        
        // send broadcast (error saving)
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // Records the current status and stores it in a SharedPreferences file
    // so that other components can read it (see readStatus()).
    private void setStatus(PlaylistStatus status)
    {
        // Set before persisting, so a following broadcastError() sends the new status.
        this.status = status;
        
        // store info in local preferences (in case receivers need this info for any reason)
        String name = "com.fenvetor.virginia.Radio132121.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus() in other components sees the
                // value once this returns. Every caller runs on the worker thread, so only that
                // thread blocks.
                edit.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field as it stands, so callers must call setStatus() first. A null filename or
        // ID is left out of the intent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Gets the current playlist.
     * 
     * @return The last playlist that was loaded/expanded or saved.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns an indication of whether there is a playlist being expanded.
     * 
     * @return True if there is a playlist being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns an indication of whether there is a playlist being loaded or
     * expanded.
     * 
     * @return True if there is a playlist being loaded or expanded, otherwise false.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving (see isSaving()).
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an indication of whether there is a playlist being saved or
     * expanded.
     * 
     * @return True if there is a playlist being saved or expanded, otherwise false.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Must be set before onHandleIntent() sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left to finish. Otherwise a loader that is
        // still loading or saving is flagged.
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isRunning() || loader.isPending())
            {
                // signal loader to stop when it gets a chance
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                // signal expander to stop when it gets a chance
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if(intent == null)
            return;
        
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, playlists older than 86,400,000 ms (24 × 60 × 60 × 1000, one
            // day) are stale. buildLoadIntent() passes 0 to skip the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            // make sure filename is valid
            if(filename == null || "".equals(filename))
            {
                // send broadcast (error loading playlist)
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // load the specified playlist
            Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Checked after loading because a cancel from onStartCommand() may have arrived during
            // load().
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                // send broadcast (cancelled loading playlist)
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist == null)
            {
                // send broadcast (playlist not loaded)
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcIntent);
            }
            
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting so receivers that call getCurrentPlaylist() get the
                    // new playlist.
                    Radio132121_PlaylistManager.currentPlaylist = playlist;

                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcIntent);
                }
            }
        }
        else if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // use the current playlist
            Playlist playlist = Radio132121_PlaylistManager.currentPlaylist;
            
            if(playlist != null)
            {
                String srcPurl = playlist.id;
                
                Playlist expandedPlaylist = null;

              // All four IDs are needed. 0 is not a valid resource ID, and getStringArray() throws
              // Resources.NotFoundException for it.
              int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
              
              String saverPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
              // A null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
              boolean save = !"".equals(saverPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
              
              if(cancelled)
              {
                  // send broadcast (cancelled expanding playlist)
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
              }
              else
              if(playlist != null)
              {
                  Resources resources = getResources();
                  if(resources != null)
                  {
                      // create the expander object
                      expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                      if(expander != null)
                      {
                          // get expanded data from resources
                          String files[] = resources.getStringArray(filesResId);
                          String titles[] = resources.getStringArray(titlesResId);
                          String descriptions[] = resources.getStringArray(descriptionsResId);
                          String trackTypes[] = resources.getStringArray(trackTypesResId);

                          // fill the new expanded playlist
                          Playlist.PlaylistBuilder builder = expander;
                          builder.description = playlist.description;
                          builder.author = playlist.author;
                          builder.imageUrl = playlist.imageUrl;
                          builder.category = playlist.category;

                          // do the actual expanding
                          expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                      }
                  }
              }

                // Checked after build() so a cancel that arrives mid-build is reported instead of
                // a result.
                if(expander != null && expander.isCancelled())
                {
                    // send broadcast (cancelled expanding playlist)
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPurl);
                    return;
                }
              
              if(expandedPlaylist != null)
              {
                    setStatus(PlaylistStatus.EXPANDED);
                  
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  
                  if(expandedPlaylist != null)
                  {
                      Intent bcIntent = new Intent();
                      bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                      bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      // Replaced before broadcasting, so a later ACTION_SAVE saves the expanded
                      // playlist.
                      Radio132121_PlaylistManager.currentPlaylist = expandedPlaylist;
                      
                      bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                      broadcastManager.sendBroadcast(bcIntent);
                  }
                  
                  // Saving runs after the EXPANDED broadcast. The status then moves to SAVING and
                  // ends as SAVED or ERROR_SAVING.
                  if(save)
                  {
                      // save the expanded playlist
                      savePlaylist(expandedPlaylist, saverPlaylistFilename);
                  }
              }
              else
              {
                  // send broadcast (error expanding playlist)
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, srcPurl);
              }
            }
            else
            {
                // send broadcast (error expanding playlist)
                setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
            }
        }
        else if(ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds: the last loaded or expanded playlist, or one
            // set through setCurrentPlaylist(). A null playlist yields ERROR_SAVING.
            savePlaylist(Radio132121_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if(ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand()
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so the cancel reaches a load
        // or expand already running on the worker thread. The queued ACTION_CANCEL itself does
        // nothing. stopSelf() without a start ID stops the service even while other intents are
        // still queued.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // cancel any ongoing loading or expanding operation
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stop the service
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    

}
