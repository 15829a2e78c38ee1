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
 * Manages loading, expanding, and saving playlist data. This class may be used by Activity classes in the app through,
 * for example, {@link Context#startService(android.content.Intent)}.
 *
 */
public class Radio132114_PlaylistManager extends IntentService
{
	/** Prefix of the actions and broadcasts of this service */
	static final String ACTION_PLAYLIST_PREFIX = "com.fenvetor.virginia.Radio132114.PlaylistManager.";

	static final String ACTION_LOAD_PLAYLIST = "com.fenvetor.virginia.Radio132114.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.fenvetor.virginia.Radio132114.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.fenvetor.virginia.Radio132114.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL_LOADING_OR_EXPANDING = "com.fenvetor.virginia.Radio132114.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_PLAYLIST_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES_NAME = "com.fenvetor.virginia.Radio132114.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY = "STATUS";

	/** The playlist loader used to read and write playlist files */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The playlist expander that converts unexpanded playlist to expanded playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/** Last loaded or expanded playlist, kept static so that it is available to every instance of this service. */
	private static Playlist loadedPlaylist;
	
	/** Used to broadcast status updates and indicate when playlists are ready */
	private LocalBroadcastManager broadcaster;
	
	/** Flag indicating that loading/expanding has been cancelled by user. */
	private volatile boolean cancelled;

	/** Status of the last playlist operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an intent which will call {@link Radio132114_PlaylistManager#onHandleIntent(Intent)} and attempt to load
	 * the playlist from the given file, accepting it at any age.
	 *
	 * @param context the context in which the intent is called
	 * @param staticPlaylistFilename name of the static playlist file to load
	 *
	 * @return the newly constructed Intent that will load the playlist file
	 */
	static Intent createLoadIntent(Context context, String staticPlaylistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio132114_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, staticPlaylistFilename);
		// 0 turns off the age check in loadPlaylist, so a playlist file of any age is accepted.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	public Radio132114_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio132114_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Loads the static playlist from the specified file
	 *
	 * @param fileName the filename of the playlist file to load
	 * @param maxAgeMilliSecs if greater than 0 and the age of the loaded playlist is greater than maxAgeMilliSecs, it is
	 *                        deemed stale and is discarded (not returned from method)
	 *
	 * @return the loaded static playlist, or null if the load was unsuccessful (error, cancelled, or too old)
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// A new loader is made for each load and kept in the volatile field, so onStartCommand and
		// onDestroy on the main thread can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus result;
			try
			{
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel returns null without setting a status; onHandleIntent then checks the loader to
				// report CANCELLED_LOADING. A failed load sets ERROR_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					// playlist wasn't loaded: loading was cancelled or aborted
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else
				{
					long creationTime = loader.timestamp;
					// Age is counted from when loading began. Example: a start of 100,000,000 and
					// a creation of 10,000,000 give 90,000,000 ms, which is over an 86,400,000
					// limit, so the result is STALE.
					long createdMilliSecsAgo = loadStartTime - creationTime;
					
					// A negative age, meaning a creation time later than the load start, also
					// counts as stale, but only when a positive limit is given.
					if ((maxAgeMilliSecs > 0) &&
					    ((createdMilliSecsAgo < 0L) || (createdMilliSecsAgo > maxAgeMilliSecs)))
					{
						// old playlist should not be used for this load attempt
						result = PlaylistStatus.STALE;
						setStatus(result);
						return playlist;
					}

					playlist = loader.getPlaylist(this);
					result = PlaylistStatus.FRESH;
					setStatus(result);
					// The audio service is told before onHandleIntent stores the playlist in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND; every other IOException becomes
				// ERROR_LOADING.
				result = PlaylistStatus.NOT_FOUND;
				setStatus(result);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
				setStatus(result);
			}
		}
		return playlist;
	}

	/**
	 * Gets the {@link PlaylistStatus} from the SharedPreferences store. Used to pass current status between
	 * different instances of this IntentService class.
	 *
	 * @param context the context from which the current status information is retrieved
	 *
	 * @return the last {@link PlaylistStatus} completed by one of the playlist actions initiated by this service
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// Status goes through SharedPreferences so that a new instance of the service, and callers
		// of the static getters, see the last status.
		SharedPreferences savedStatusPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (savedStatusPrefs != null)
		{
			if (savedStatusPrefs.contains(SHARED_PREFERENCES_KEY))
			{
				// Stored values come from setStatus via name(). Renaming a PlaylistStatus constant
				// makes valueOf throw IllegalArgumentException for a value saved before the
				// rename.
				currentStatus = PlaylistStatus.valueOf
				(
					savedStatusPrefs.getString(SHARED_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return currentStatus;
	}

	/**
	 * Gets action prefix used for message broadcast action and intent
	 *
	 * @return the playlist manager action prefix (to which action constant value is appended)
	 */
	public static String getActionPrefix()
	{
		// Covers actions and broadcasts only; extra keys do not start with this prefix.
		return ACTION_PLAYLIST_PREFIX;
	}
	
	/**
	 * Sets the loaded playlist.
	 *
	 * @param playlist the currently loaded (-and-expanded) playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file
	 *
	 * @param playlist the playlist
	 * @param path the pathname of the file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		PlaylistStatus result;
		
		// A null playlist, or a null or empty path, skips writing and ends with ERROR_SAVING and
		// an error broadcast.
		if ((playlist != null) && (path != null) && (!path.equals("")))
		{
			// SAVING status also keeps onDestroy from cancelling this write.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, path);
					result = PlaylistStatus.SAVED;
					setStatus(result);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					// keep default category so service can receive these broadcasts
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PLAYLIST_FILENAME, path);
					broadcaster.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		result = PlaylistStatus.ERROR_SAVING;
		setStatus(result);
		broadcastError(path, null);
	}

	/**
	 * Sets the specified status and stores it in the shared preferences
	 *
	 * @param newStatus the status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences.Editor savedStatusPrefsEditor = null;
		SharedPreferences savedStatusPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (savedStatusPrefs != null)
		{
			savedStatusPrefsEditor = savedStatusPrefs.edit();
			if (savedStatusPrefsEditor != null)
			{
				savedStatusPrefsEditor.putString(SHARED_PREFERENCES_KEY, newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				savedStatusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error.
	 *
	 * @param fileName the filename to include in broadcast intent, or null if no filename is relevant to error
	 * @param playlistId the playlist id, if it is relevant to the error, or null if no playlist id is relevant to error
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		// keep default category so service can receive these broadcasts
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so setStatus must be called with the error status before this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the loaded (and expanded playlist)
	 *
	 * @return the loaded playlist, or null if not set
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Is the expand operation currently in progress
	 *
	 * @return true if the service is expanding a playlist, false if not
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored status, not this instance's field, so it reflects the last status set
		// by any instance.
		boolean isCurrentlyExpanding = getStatus(context) == PlaylistStatus.EXPANDING;
		return isCurrentlyExpanding;
	}
	
	/**
	 * Is the load operation currently in progress
	 *
	 * @return true if the service is loading (or expanding) a playlist, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		boolean isCurrentlyLoadingOrExpanding = (currentStatus == PlaylistStatus.LOADING) ||
												(currentStatus == PlaylistStatus.EXPANDING);
		return isCurrentlyLoadingOrExpanding;
	}
	
	/**
	 * Is the save operation currently in progress
	 *
	 * @return true if the service is saving (or expanding) a playlist, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		boolean isCurrentlySavingOrExpanding = (currentStatus == PlaylistStatus.SAVING) ||
		                                (currentStatus == PlaylistStatus.EXPANDING);
		return isCurrentlySavingOrExpanding;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Get local broadcast manager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
    {
    	// A save in progress is left to finish; a read or write is cancelled on destroy only
    	// outside SAVING status.
    	if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && 
			((loader.isRunning()) || (loader.isPending())))
		{
			// Cancels by setting the state directly, which the worker thread sees through
			// isCancelled.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending() || (expander.isRunning()))))
		{
			expander.cancel();
		}
       super.onDestroy();
    }
	
	/** 
	 * Handles an Intent for this IntentService. During the operation status updates are broadcast
	 * (using {@code LocalBroadcastManager}).<br>
	 * The following Intent actions are supported:<br>
	 * <ul>
	 * <li>{@link #ACTION_LOAD_PLAYLIST}: Loads a playlist file. The intent's extras should specify
	 * {@link #EXTRA_PLAYLIST_FILENAME} and may specify {@link #EXTRA_PLAYLIST_MAX_AGE_MILLISECS}.</li>
	 * <li>{@link #ACTION_EXPAND_PLAYLIST}: Expands the loaded playlist using the string array resources given by:<br>
	 * <ul>
	 * <li>{@link #EXTRA_FILES_RES_ID}</li>
	 * <li>{@link #EXTRA_TITLES_RES_ID}</li>
	 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
	 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
	 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} to specify whether playlist should be saved to
	 * {@link #EXTRA_PLAYLIST_FILENAME} after expanding is completed</li>
	 * </ul></li>
	 * <li>{@link #ACTION_SAVE_PLAYLIST}: Saves the loaded playlist to file.<br>
	 * The intent's extras should specify {@link #EXTRA_PLAYLIST_FILENAME} to the name of the file to save playlist to.
	 * </li>
	 * <li>{@link #ACTION_CANCEL_LOADING_OR_EXPANDING}: Cancels the current load or expand operation.
	 * </li>
	 * </ul>
	 *
	 * @param intent the intent that was used to start the service
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is set before the filename is checked, so a missing name still ends with
				// ERROR_LOADING stored.
				PlaylistStatus result = PlaylistStatus.LOADING;
				setStatus(result);

				final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A missing max-age extra defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0 instead, which accepts any age.
				final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || (fileName.equals("")))
				{
					result = PlaylistStatus.ERROR_LOADING;
					setStatus(result);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMilliSecs);
				// Cancellation is checked after loading returns and wins over a loaded playlist,
				// which is then neither stored nor broadcast.
				if ((cancelled) ||
                    ((loader != null) && (loader.isCancelled())) || 
                    ((expander != null) && (expander.isCancelled())))
				{
					result = PlaylistStatus.CANCELLED_LOADING;
					setStatus(result);
					broadcastError(fileName, null);
				}
				else
				{
					if (playlist == null)
					{
						// Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						Intent intentStatus = new Intent();
						intentStatus.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						// keep default category so service can receive these broadcasts
						intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
						intentStatus.putExtra(EXTRA_STATUS, status.name());
						intentStatus.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						broadcaster.sendBroadcast(intentStatus);
					}
					else
					{
						Intent intentStatus = new Intent();
						intentStatus.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						// keep default category so service can receive these broadcasts
						intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getLoadedPlaylist
						// get this playlist.
						loadedPlaylist = playlist;
						intentStatus.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						intentStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intentStatus);
					}
				}
			}				
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				PlaylistStatus result = PlaylistStatus.EXPANDING;
				setStatus(result);

				// Expanding works on the static loadedPlaylist, so a load or setLoadedPlaylist
				// must come first. Without one the result is ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String rootLocalPlaylistId = playlist.id;
					Playlist filteredPlaylist = null;
					// All four resource ids must be given. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// Only an empty filename turns saving off here. A null filename passes, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) &&
					                                   (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// if cancelled, filteredPlaylist remains null and expanding stops here
					if (cancelled)
					{
						result = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(result);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] fileNamesArray = resources.getStringArray(filesResId);
								String[] trackTitlesArray = resources.getStringArray(titlesResId);
								String[] trackDescriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // copy the filter settings of the loaded playlist to the builder
								expander.typeFilter = playlist.typeFilter;
								expander.genreFilter = playlist.genreFilter;
								expander.qualityFilter = playlist.qualityFilter;
                                expander.streamFilter = playlist.streamFilter;
								filteredPlaylist = expander.addTracks(fileNamesArray, trackTitlesArray, trackDescriptionsArray,
                                                              trackTypesArray).build();
							}
						}
					}
					// Checked before the null result, so a cancelled build is reported as
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if ((expander != null) && (expander.isCancelled()))
					{
						result = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(result);
						broadcastError(null, rootLocalPlaylistId);
						return;
					}
					else if (filteredPlaylist == null)
					{
						result = PlaylistStatus.ERROR_EXPANDING;
						setStatus(result);
						broadcastError(null, rootLocalPlaylistId);
						return;
					}
					else
					{
						result = PlaylistStatus.EXPANDED;
						setStatus(result);
						// hand the filtered playlist to the audio service
						AudioService.onPlaylistExpanded(filteredPlaylist);
						if (filteredPlaylist != null)
						{
							Intent intentStatus = new Intent();
							intentStatus.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							// keep default category so service can receive these broadcasts
							intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced by the filtered playlist, which the audio
							// service above got too. A later expand or save uses the filtered
							// playlist.
							loadedPlaylist = filteredPlaylist;
							intentStatus.putExtra(EXTRA_PLAYLIST_ID, filteredPlaylist.id);
							broadcaster.sendBroadcast(intentStatus);
						}
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(filteredPlaylist, fileName);
						}
					}
				}
				else // PlaylistStatus.ERROR_EXPANDING
				{
					// no playlist has been loaded, so there is no playlist id
					result = PlaylistStatus.ERROR_EXPANDING;
					setStatus(result);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				PlaylistStatus result = PlaylistStatus.SAVING;
				setStatus(result);

				final String path = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saves whatever loadedPlaylist holds, which is the filtered one after an expand;
				// a null playlist ends with ERROR_SAVING.
				savePlaylist(loadedPlaylist, path);
			}
			else if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time. A cancel handled there would only run after the load or
			// expand it is meant to stop had finished.
			if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action))
			{
				// Sets the flag and the loader and expander state that the worker thread checks
				// once loading or expanding returns.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() ends the service, so onDestroy runs and intents still waiting in the
				// queue are not handled.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
