/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. Requests arrive as intents carrying the action constants, and
 * onHandleIntent dispatches them one at a time. A cancel intent is caught earlier, in
 * onStartCommand, so it can flag the job already running. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, which the static readStatus helpers read from
 * any context. The static current playlist is the input to expand and save, so a load or a
 * setCurrentPlaylist call must come before them.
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

public class Radio132105_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate; every result broadcast goes through it, so broadcasts stay inside the
	 * app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * Holds the last value passed to setStatus; the broadcast helpers put its name into error and
     * not-loaded intents.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread between steps;
     * nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach a job in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest expansion so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static so it outlives the service: set by the loaded and expanded broadcasts or by
     * setCurrentPlaylist, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

	// Loads, expands and saves playlists on the service's background worker thread.

    public Radio132105_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio132105_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; the preferences keep whatever value was
        // last written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
	}

    // CREATE LOAD INTENT

	static Intent createLoadIntent(Context context, String fileNameOrURL)
	{
		// The explicit component makes the intent reach only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132105_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileNameOrURL);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit on the stored copy

		return intent;
	}

    // INTENT ACTIONS

    public static String getIntentActionPrefix() { return "com.fenvetor.virginia.Radio132105.PlaylistManager."; }

	/**
	 * Action names share the prefix that the broadcast action names also use.
	 */
	private static final String ACTION_LOAD = getIntentActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getIntentActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getIntentActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getIntentActionPrefix() + "action.CANCEL";

    // INTENT EXTRAS

    private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // CURRENT PLAYLIST

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it parses the enum name that
     * setStatus stores.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	String key = "STATUS";
    	String prefs = "com.fenvetor.virginia.Radio132105.PlaylistManager";

    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(prefs, Context.MODE_PRIVATE);

		if ((sharedPreferences != null) && (sharedPreferences.contains(key)))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));

		return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Each call reads the preferences afresh, so the answer can change between calls while the
     * worker runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // LIFECYCLE

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
		// A save in progress is left to finish; only a load still running or pending is marked
		// cancelled, by setting the loader's state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
	        final String action = intent.getAction();
	
	        if (ACTION_LOAD.equals(action))
	        {
	            setStatus(PlaylistStatus.LOADING);
	
	        	String fileNameOrURL = intent.getStringExtra(EXTRA_FILENAME);
	            
	            // defaults to one day
	            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	
	            // A missing or empty name fails at once with ERROR_LOADING; broadcastError leaves
	            // out a null name.
	            if ((fileNameOrURL == null) || ("".equals(fileNameOrURL)))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(fileNameOrURL, null);
	                return;
	            }
	
	            Playlist playlist = loadPlaylist(fileNameOrURL, maxAgeMilliseconds);
	
	            // A cancel can arrive from onStartCommand while loadPlaylist runs, so the flags
	            // are checked afterwards to keep a cancelled result from being reported as loaded.
	            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
	            {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileNameOrURL, null);
	                return;
	            }
	
	            // A null result carries its reason in the status (NOT_FOUND, STALE or
	            // ERROR_LOADING), which broadcastPlaylistNotLoaded sends along. For example, with
	            // the one-day default, a stored copy two days old gives STALE.
	            if (playlist != null)
	                broadcastPlaylistLoaded(fileNameOrURL, playlist);
	            else
	            	broadcastPlaylistNotLoaded(fileNameOrURL);
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	            setStatus(PlaylistStatus.EXPANDING);
	
	            Playlist playlist = null;

	            // The input is the static current playlist, not anything carried in the intent.
	            Playlist playlistFromExtras = getCurrentPlaylist();

	            if (playlistFromExtras == null)
	            {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	
	            final String playlistID = playlistFromExtras.id;
	
	            Resources resources;

	            // Missing resource IDs default to 0.
	            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	            String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
	            // The save runs only when the flag is true and the name is not the empty string. A
	            // null name passes this test, and savePlaylist then turns it into ERROR_SAVING.
	            boolean needToSaveAfterExpanding = (!"".equals(filenameAfterExpanding)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            if (cancelled)
	            {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistID);
	                return;
	            }
	            else if ((resources = getResources()) == null)
	            {
	                playlist = null;
	            }
	            else if ((expander = new Playlist.PlaylistBuilder(playlistFromExtras.id, playlistFromExtras.name)) != null)
	            {
	                final Playlist originalPlaylist = playlistFromExtras;

	                final String[] files = resources.getStringArray(filesResID);
	                final String[] titles = resources.getStringArray(titlesResID);
	                final String[] descriptions = resources.getStringArray(descriptionsResID);
	                final String[] percentTypes = resources.getStringArray(trackTypesResID);

	                // Identity and descriptive fields are copied from the original, so the
	                // expanded playlist keeps them.
	                expander.identifier = originalPlaylist.identifier;
	                expander.category = originalPlaylist.category;

	                expander.title = originalPlaylist.title;
	                expander.description = originalPlaylist.description;

	                playlist = expander.addTracks(files, titles, descriptions, percentTypes).build();
	            }
	
	            // Cancellation is checked first, so a build cut short is reported as cancelled
	            // even when it returned a playlist.
	            if ((expander != null) && expander.isCancelled())
	            {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistID);
	            }
	            else if (playlist != null)
	            {
	                setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast
                    // below makes the expanded one current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
	
	                // The save runs after the expanded broadcast, so listeners hear of the
	                // expansion before any saved or error broadcast from the save.
	                if (needToSaveAfterExpanding)
	                    savePlaylist(playlist, filenameAfterExpanding);
	            }
	            else
	            {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistID);
	            }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	            setStatus(PlaylistStatus.SAVING);
	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Whatever playlist is current gets saved, which may be one produced by an earlier
	        	// expansion.
	        	Playlist playlist = getCurrentPlaylist();
	
	            savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// handled in onStartCommand
	        }
	    }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) 
    { 
        if (intent != null)
        {
	        final String action = intent.getAction();
	
	        // onStartCommand runs on the main thread before the intent is queued. Handling cancel
	        // here lets it reach a job already running on the worker instead of waiting in the
	        // queue behind it. stopSelf then leads to onDestroy, which cancels again.
	        if (ACTION_CANCEL.equals(action))
	        {
	            cancelled = true;
	            
	            if (loader != null)
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            
	            if (expander != null)
	            	expander.cancel();
	
	            stopSelf();
	        }
        }

        // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }

    // SAVE

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input gives ERROR_SAVING and an error broadcast, and no loader is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; 
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier loader; because the status is SAVING, onDestroy will not
        // cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
			// Any IOException from the write is reported as ERROR_SAVING with the file name.
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
 
    // LOAD

    private Playlist loadPlaylist(String fileNameOrURL, long maxAgeMilliseconds)
	{
        Playlist playlist = null;

        // A fresh loader for each load replaces the previous one, so the cancel paths always reach
        // the current job.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null)
        {
            return playlist;
        }
        
        try
        {
            long startTimeMilliseconds = System.currentTimeMillis();

            loader.load(this, fileNameOrURL);

            // A cancelled load returns without setting a status, leaving LOADING; onHandleIntent
            // then records CANCELLED_LOADING.
            if (loader.isCancelled())
            	return playlist;
            
            if (loader.hasFailed())
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	return playlist;
            }

			// Age is the request start time minus the stored timestamp. For example, a start of
			// 1,000,000,000 and a timestamp of 900,000,000 give 100,000,000 ms, which is over
			// 86,400,000 and so STALE. A negative age, meaning a timestamp later than the start,
			// is also stale. A limit of 0 turns the check off.
			long actualAgeMilliseconds = startTimeMilliseconds - loader.timestamp;

            if ((maxAgeMilliseconds > 0) && ((actualAgeMilliseconds < 0) || (actualAgeMilliseconds > maxAgeMilliseconds)))
			{
	        	setStatus(PlaylistStatus.STALE);
	            return null;
			}

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

			// AudioService is told of the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException exception)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    // UTILITY

    private void setStatus (PlaylistStatus newStatus)
    {
    	status = newStatus;

    	String prefsKey = "STATUS";
    	String prefs = "com.fenvetor.virginia.Radio132105.PlaylistManager";

    	// The file name and key match readStatus, which reads the value back.
    	SharedPreferences sharedPreferences = getSharedPreferences(prefs, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
		    	editor.putString(prefsKey, newStatus.name());
				// commit writes synchronously, so once setStatus returns, readStatus called from
				// another component sees the new value.
				editor.commit();
			}
		}
    }

    // BROADCASTS (INTENTS) AND ERROR MESSAGES

    private void broadcastPlaylistLoaded(String fileNameOrURL, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(getIntentActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The playlist is stored as current before sending, so receivers that call
        // getCurrentPlaylist get the new one.
        if (playlist != null)
		    setCurrentPlaylist(playlist);

		intent.putExtra(EXTRA_FILENAME, fileNameOrURL);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
 
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(getIntentActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (playlist != null)
        {
		    setCurrentPlaylist(playlist);
        }
        
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
 
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getIntentActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileNameOrURL)
    {
        Intent intent = new Intent();
        intent.setAction(getIntentActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from the status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileNameOrURL);
 
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getIntentActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which error occurred; the file name and playlist ID are
        // added only when they are present.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistID != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
