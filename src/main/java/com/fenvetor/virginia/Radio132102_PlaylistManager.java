/*
 * Runs playlist jobs one at a time on a background worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. The action of each incoming intent picks the job, and each result goes out as a local
 * broadcast carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in a static field that later expand and save jobs read, so expand and save
 * depend on an earlier load or on setCurrentPlaylist. Each status change is also committed to
 * shared preferences, where the static query methods read it. Cancel intents are caught before
 * they are queued and mark the active loader or builder as cancelled.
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

public class Radio132102_PlaylistManager extends IntentService
{
	/**
	 * Shared with other components through the static accessors; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A cancel intent sets this on the main thread and the worker thread reads it, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcasts send its name as the status extra.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that a cancel handled on the main thread can reach the job running on the
	 * worker thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;
	volatile private Playlist.PlaylistBuilder playlistBuilder;
	
	public Radio132102_PlaylistManager()
	{
		super("Radio132102_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier job is still running instead of waiting its turn. Other actions only pass through to
	 * the queue.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if(playlistBuilder != null)
					playlistBuilder.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public void onDestroy()
	{
		// While the status is SAVING the loader is writing a file and is not marked cancelled
		// here; the builder is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, before any loader is created.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load returns because a cancel can arrive during it; a
				// cancelled load reports CANCELLED_LOADING even if a playlist was read.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null)
				{
					if(playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The loaded playlist becomes the one that later expand and save jobs act
						// on.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached when loadPlaylist returns null, for example with status NOT_FOUND,
					// STALE or ERROR_LOADING, so the status extra tells receivers the reason.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;
				
				final String playlistId = playlist.id;
				// Each id must name a string-array resource, and a missing extra reads as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean savePlaylistAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					final Resources res = getResources();

					if(res != null)
					{
						// The builder starts from the current playlist's id and name and copies
						// its four flags, so the expanded playlist keeps them while its tracks
						// come from the four resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						
						if(playlistBuilder != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							playlistBuilder.useHttps = playlist.useHttps;
							playlistBuilder.downloadAlbumArt = playlist.downloadAlbumArt;
							playlistBuilder.emailBandUrl = playlist.emailBandUrl;
							playlistBuilder.emailTrackUrl = playlist.emailTrackUrl;
							
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during build is reported as CANCELLED_EXPANDING even if
				// build returned a playlist.
				if(playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist here.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on this same worker thread after the expanded broadcast, so
					// the status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(savePlaylistAfter)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in the static field; if that is
				// null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Names the preferences file and prefixes the action and broadcast names, while the extras use
	 * EXTRA_PREFIX instead.
	 */
	private static final String PACKAGE_NAME = "com.fenvetor.virginia.Radio132102.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager";
	
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 86,400,000 ms, used only when a load intent omits the max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // defaults to one day
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio132102_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}

	/**
	 * Sends the current status name and adds the filename and playlist id only when they are
	 * non-null, so receivers can tell which job failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns the playlist only after a successful load that passes the age check, and null
	 * otherwise, leaving the reason in status. The loader is stored in the field before loading so
	 * a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;
				
				final long fileAge = now - playlistLoader.timestamp;
				
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the playlist is STALE. A negative age, meaning a timestamp after now, is stale
				// too. A max age of 0 or less skips the check.
				if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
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
	
    public static String getPrefsPrefix()
    {
        return PACKAGE_NAME + ".";
    }
    
	static private final String PREF_STATUS = "STATUS";
	/**
	 * Reads the status the service last committed, so other components can query it; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        
        if(prefs != null)
        {
        	if(prefs.contains(PREF_STATUS))
        		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
    /**
     * Also returns true while expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
   	{
    	final PlaylistStatus status = readStatus(contextWrapper);
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   	}

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while expanding, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
	}
    
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * the job's next step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        
        if(prefs != null)
        {
        	final SharedPreferences.Editor prefsEditor = prefs.edit();
        	
        	if(prefsEditor != null)
        	{
        		prefsEditor.putString(PREF_STATUS, status.name());
        		prefsEditor.commit();
        	}
        }
	}

    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Rejects missing input with ERROR_SAVING and an error broadcast, without creating a
    	// loader.
    	if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	
    	setStatus(PlaylistStatus.SAVING);
		// Replaces the field so that a cancel during the save reaches this loader; onDestroy
		// leaves it uncancelled while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if(playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
    		catch (IOException e)
    	    {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
    	    }
		}
    }
}
