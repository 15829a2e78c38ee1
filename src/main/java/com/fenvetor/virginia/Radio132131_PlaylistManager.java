/*
 * IntentService that loads, expands and saves playlists on its worker thread, handling one queued
 * intent at a time and reporting each outcome as a local broadcast. Every status change is
 * committed to shared preferences, so the static query methods can read the latest state from any
 * context. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * and save and expand read from it, so a load or setCurrentPlaylist must come before an expand or
 * save. Cancel intents are acted on in onStartCommand on the main thread, which sets a flag and
 * cancels the live loader or expander that the worker checks after its step returns.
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

public class Radio132131_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE = "com.fenvetor.virginia.Radio132131.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_BASE = "com.fenvetor.virginia.Radio132131.PlaylistManager.broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	/**
	 * In-memory copy of the last status, kept alongside the persisted one; broadcastError and the
	 * not-loaded broadcast read it, so callers must call setStatus before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by the static accessors and the service instance, and it outlives a
	 * single service run.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio132131_PlaylistManager()
	{
		super("Radio132131_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, a missing file, an I/O error or a stale file.
	 * It sets the matching status for each case except plain cancellation, which the caller
	 * detects and reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is read before loading, so the age is measured against when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// Cancelled or failed: nothing to return, the caller checks for cancellation itself
					return playlist;
				}
	
				// Example: with the default 86,400,000 ms limit, a file stamped 90,000,000 ms
				// before now is STALE, while one stamped 3,600,000 ms before now loads as FRESH.
				long ageMilliseconds = now - loader.timestamp;
				
				// A negative age means the stored timestamp is later than now, and that is treated
				// as stale too.
				if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the handler replaces
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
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
	
	/**
	 * The status is persisted to shared preferences so it can be read without a running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when nothing was ever stored. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.virginia.Radio132131.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefix()
	{
		// This is the preference file name followed by a dot, and the action and broadcast strings
		// also start with it.
		return "com.fenvetor.virginia.Radio132131.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING, and success as a SAVED broadcast carrying
	 * the filename. The loader field is reused to wrap the playlist, and onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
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
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.virginia.Radio132131.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which operation failed and
		// why.
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when non-null, so receivers must allow for
		// missing extras.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they work without a
	 * handle to the running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled unless a save is in progress, while an
		// active expander is always cancelled.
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
		// Runs on the worker thread, one intent at a time in arrival order, so a load queued
		// behind an expand waits for it.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before validation, so isLoadingOrExpanding reports true for the
				// whole handling of the intent.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// 24 hours * 60 minutes per hour * 60 seconds per minute * 1000 ms per second =
				// 86,400,000 ms
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Any of the three cancellation sources yields CANCELLED_LOADING, overriding
					// whatever status loadPlaylist set.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loader != null && loader.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on currentPlaylist. When none is set it ends with
				// ERROR_EXPANDING and a broadcast without ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four resource ids must be supplied, since 0 is never a valid resource id
					// for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					
					// A cancel that arrived before this point skips building entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The builder starts from only the id and name, so the new playlist
							// holds just the tracks from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Repeat, start index, shuffle and options are copied, so the
								// expanded playlist keeps the old playback settings.
								expander.repeatMode = playlist.repeatMode;
								expander.startIndex = playlist.startIndex;
								expander.shuffleMode = playlist.shuffleMode;
								expander.options = playlist.options;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during building wins even if newPlaylist was produced, and the
					// result is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified first, then currentPlaylist is replaced and
							// EXPANDED is broadcast, and only then does the optional save run.
							AudioService.onPlaylistExpanded(newPlaylist);
							
							if (newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save the expanded playlist if requested
							if (saveAfterExpanding)
							{
								// A failed save here sets ERROR_SAVING after EXPANDED has already
								// been broadcast.
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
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
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * running job instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// After stopSelf, onDestroy repeats the cancellation. The cancel intent is still
				// passed to super, which queues it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
