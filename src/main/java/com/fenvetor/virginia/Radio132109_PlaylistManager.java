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
 * Loads, expands and saves playlists in the background. Results and errors are broadcast locally,
 * the current status is kept in the shared preferences.
 */
public class Radio132109_PlaylistManager extends IntentService
{
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.virginia.Radio132109.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.virginia.Radio132109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.virginia.Radio132109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.virginia.Radio132109.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvetor.virginia.Radio132109.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = "com.fenvetor.virginia.Radio132109.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.virginia.Radio132109.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.virginia.Radio132109.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.virginia.Radio132109.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MANAGER_PREFERENCES_NAME = "com.fenvetor.virginia.Radio132109.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The max age of 0 accepts a file of any age, so a load started by this intent never ends as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent out = new Intent (Radio132109_PlaylistManager.ACTION_LOAD, null, context, Radio132109_PlaylistManager.class);
		out.putExtra(Radio132109_PlaylistManager.EXTRA_FILENAME, filename);
		out.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return out;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. The stored text must match a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException, so renaming a constant breaks
	 * values already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			out = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return out;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getPrefsName()
	{
		return "com.fenvetor.virginia.Radio132109.PlaylistManager.";
	}
	
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Never reset to false in this instance, so after a cancel every later load or expand request
	 * handled here sends a cancel error.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance. It changes only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio132109_PlaylistManager()
	{
		super("Radio132109_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set up the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save also uses the loader field, so the loader is left alone while the status is
		// SAVING and only a load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles incoming requests. Request types handled: <br>
	 * ACTION_LOAD - loads the Playlist named in EXTRA_FILENAME and broadcasts BROADCAST_PLAYLIST_LOADED with EXTRA_FILENAME and EXTRA_PLAYLIST_ID, or BROADCAST_PLAYLIST_NOT_LOADED. <br>
	 * ACTION_EXPAND - expands the current Playlist with the string arrays given by the EXTRA_*_RES_ID extras and broadcasts BROADCAST_PLAYLIST_EXPANDED with EXTRA_PLAYLIST_ID. Saves afterwards if EXTRA_SAVE_AFTER_EXPANDING is set. <br>
	 * ACTION_SAVE - saves the current Playlist to EXTRA_FILENAME and broadcasts BROADCAST_PLAYLIST_SAVED with EXTRA_FILENAME. <br>
	 * Failures are broadcast as BROADCAST_ERROR with EXTRA_STATUS.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Find out what kind of intent this is and act on it
			String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Get local variable references to the intent's data; the default max age is one day
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 × 60 × 60 × 1000. A value of 0 or less disables the age check.
				long expiryAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					playlist = loadPlaylist(filename, expiryAgeMillisecs);
					// If the load was cancelled, report it
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Set status to cancelled and notify
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast the successful loading of a playlist
						Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						out.putExtra(EXTRA_FILENAME, filename);
						out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(out);
					}
					// If it's null and not cancelled then there was an error loading
					else
					{
						// Broadcast the error
						Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						out.putExtra(EXTRA_STATUS, status.name());
						out.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(out);
					}
				}
				
				// Without a filename there is nothing to load
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(intentAction))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// If the current Playlist is not defined, report an error
				Playlist next = currentPlaylist;
				if (next != null)
				{
					String playlistId = next.id;
					
					// Get intent extras
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off. With a null filename and the flag
					// set, savePlaylist ends in ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					// If we've been cancelled, report it and stop
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, next.id);
						return;
					}
					else
					{
						// Get resources
						Resources res = getResources();
						if (res != null)
						{
							// Instantiate PlaylistBuilder and associated values
							expander = new PlaylistBuilder(next.id, next.title);
							if (expander != null)
							{
								// Set up arrays from intent extra IDs
								String files [] = res.getStringArray(filesResId);
								String titles [] = res.getStringArray(titlesResId);
								String descriptions [] = res.getStringArray(descriptionsResId);
								String trackTypes [] = res.getStringArray(trackTypesResId);
								
								// The builder gets only the id and title, so the remaining
								// metadata is copied over for the expanded playlist to keep it.
								expander.description = next.description;
								expander.category = next.category;
								expander.subtitle = next.subtitle;
								expander.imageUrl = next.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the expansion was cancelled, report it
					if (expander != null && expander.isCancelled())
					{
						// Set status to cancelled and notify
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// Report what we've done - or didn't do
					else if (playlist != null)
					{
						// Broadcast the successful expanding of a playlist
						setStatus(PlaylistStatus.EXPANDED);
						// Runs before currentPlaylist is replaced, so getCurrentPlaylist still
						// returns the unexpanded playlist during this call.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_EXPANDED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(out);
						
						// If we're saving afterwards, do so
						if (saveAfterExpanding)
						{
							// savePlaylist overwrites the EXPANDED status with SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					
					// If there is no playlist, set error status and broadcast
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Report the error even without any playlist details
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(intentAction))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(intentAction))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel reaches the loader and
		// builder while an earlier request is still being handled. The cancel intent is still
		// queued afterwards and does nothing there.
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start ID stops the service even with other requests still
				// queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 *            filename to load
	 * @param maxAgeMillisecs
	 *            max age allowed of the file in milliseconds. 0 or less allows all ages
	 * @return null if the file was not loaded, was cancelled or failed. A file older than maxAgeMillisecs, or with a timestamp in the future, sets the status to PlaylistStatus.STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Create a new PlaylistLoader
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Holds the current time until the loader timestamp is subtracted. A file saved 2
				// hours ago gives 7200000 ms, which is within the one-day default.
				long fileAge = System.currentTimeMillis();
				
				// Load the playlist
				loader.load(this, filename);
				
				// If cancelled or failed, give up
				if ( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
				if ( loader.isCancelled() || loader.hasFailed() ) return playlist;
				
				// Compare the elapsed time to the allowed age
				fileAge -= loader.timestamp;
				if (maxAgeMillisecs > 0)
				{
					// A negative age means the timestamp lies in the future, and both cases count
					// as STALE.
					if (fileAge < 0 || fileAge > maxAgeMillisecs)
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Called before onHandleIntent checks for a cancel, so AudioService can receive a
				// playlist whose load is then reported as cancelled.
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
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING with an
	 * error broadcast. Replacing loader here is what the SAVING check in onDestroy protects.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast the successful saving of a playlist
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_SAVED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(out);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Fall through to report we couldn't save this Playlist
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the status first. Null arguments are
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) out.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(out);
	}
}
