package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: intents are handled one at a time on a worker thread, but ACTION_CANCEL is acted
 * on at once in onStartCommand on the main thread. Status is mirrored to SharedPreferences so the
 * static queries work without a service instance.
 */
public class Radio132128_PlaylistManager extends IntentService
{

	/*
	 * Suggested usage pattern for this class: 1. Create a BroadcastReceiver so that when
	 * the loading or expanding is complete, your activity will be able to react to the
	 * message. 2. Register the BroadcastReceiver with LocalBroadcastManager for the
	 * PlaylistManager broadcast actions. 3. Start the process by using
	 * Context.startService to start the Radio132128_PlaylistManager with an Intent whose
	 * action is set to PlaylistManager.action.LOAD. If you are expanding a playlist, you
	 * need both a load intent and an expansion intent. If you want the result of the
	 * expansion to be saved to a file, add its filename to the expansion Intent and set
	 * EXTRA_SAVE_AFTER_EXPANDING to true.
	 */

	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Volatile because the worker thread assigns these and the main thread cancels them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader	loader;

	private LocalBroadcastManager	broadcastManager;

	/**
	 * Expands the playlist in memory with the tracks given by the array resources in the resource ID extras.
	 */
	public final static String ACTION_EXPAND = "com.fenvetor.virginia.Radio132128.PlaylistManager.action.EXPAND";

	/**
	 * Loads a playlist from a file. Upon successful load, notifies via {@link #BROADCAST_PLAYLIST_LOADED}. Otherwise notifies via {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.
	 */
	public final static String ACTION_LOAD = "com.fenvetor.virginia.Radio132128.PlaylistManager.action.LOAD";

	/**
	 * Indicates that the playlist stored in memory should be saved. The filename passed in {@link #EXTRA_FILENAME} is used.
	 */
	public final static String ACTION_SAVE = "com.fenvetor.virginia.Radio132128.PlaylistManager.action.SAVE";

	/**
	 * Cancels a running load or expansion and stops the service.
	 */
	public final static String ACTION_CANCEL = "com.fenvetor.virginia.Radio132128.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast sent when a playlist has been successfully loaded. The loaded {@link Playlist} should be retrieved by a call to {@link #getCurrentPlaylist()}.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist has NOT been loaded. The filename and status are available as extras; detailed error requires logcat.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist has been successfully expanded. The playlist ID is included as an extra.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the playlist in memory successfully is saved. A receiver of this broadcast that is interested in the saved playlist can retrieve the {@link Playlist} with a call to {@link #getCurrentPlaylist()}.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when the service encountered an error expanding, saving, or loading a playlist. Look at the {@link #EXTRA_STATUS} for the specific status, and check log messages for more detail.
	 */
	public final static String BROADCAST_ERROR = "com.fenvetor.virginia.Radio132128.PlaylistManager.broadcast.ERROR";

	/**
	 * Specifies a String containing a filename. The form of the String is up to the action invoked.
	 */
	public final static String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";

	/**
	 * Indicates that the playlist should be saved to the filename specified by {@link #EXTRA_FILENAME} after it is expanded.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Specifies a playlist ID field.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Specifies that additional files should be loaded from the array contained in an array resource. The array resource must contain entries whose elements map one-to-one with the string array resources specified by the three other resource IDs: TITLES_RES_ID, DESCRIPTIONS_RES_ID, and TRACK_TYPES_RES_ID.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Specifies the resource ID of the array for titles of tracks to be expanded. See EXTRA_FILES_RES_ID.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Specifies the resource ID of the array for descriptions of tracks to be expanded. See EXTRA_FILES_RES_ID.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Specifies the resource ID of the array for track types of tracks to be expanded. See EXTRA_FILES_RES_ID.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Specifies the {@link PlaylistStatus} corresponding to an error action.
	 */
	public final static String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";

	/**
	 * Status of the Playlist that is set before loading finishes. This value gets
	 * overwritten with {@link PlaylistStatus#FRESH} upon successful load, or another value if there is
	 * an error, or the load is cancelled.
	 */
	volatile private PlaylistStatus		status						= PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared here, so it affects every later intent this
	 * instance handles.
	 */
	private volatile boolean			cancelRequested;

	/**
	 * Static, so it outlives this service; replaced only after a successful load or expansion.
	 */
	private static Playlist				currentPlaylist;

	/**
	 * Key in the preferences file that getStatus and setStatus share; the value is a
	 * PlaylistStatus name.
	 */
	private static final String			STATUS						= "STATUS";

	public Radio132128_PlaylistManager()
	{
		/*
		 * Name of the worker thread; IntentService handles the requests one at a time.
		 */
		super("Radio132128_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads a playlist with the stale check disabled.
	 * 
	 * @param context
	 * @param fileSpec
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String fileSpec)
	{
		Intent intent = new Intent(Radio132128_PlaylistManager.ACTION_LOAD, null, context, Radio132128_PlaylistManager.class);
		intent.putExtra(Radio132128_PlaylistManager.EXTRA_FILENAME, fileSpec);
		// Zero = stale check disabled:
		intent.putExtra(Radio132128_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param fileSpec
	 * @param maxAgeMillis
	 * @return the playlist, or null if it is missing, stale, cancelled or could not be read
	 */
	private Playlist loadPlaylist(String fileSpec, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so load time does not add to the age. With the default
				// one-day limit of 86,400,000 ms, a file modified 25 hours earlier is 90,000,000
				// ms old and is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileSpec);
				// A cancelled load leaves status to the caller; a failed one sets ERROR_LOADING.
				if (loader.isCancelled()) return null;
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long fileAge = now - loader.timestamp;
				// A negative age means the modified time is after now; it is treated as stale too.
				// A max age of zero or less skips the check.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before currentPlaylist is replaced and before any
				// broadcast, and even if a cancel later discards this result.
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

	/**
	 * Returns the current status of the playlist.
	 * 
	 * @param context
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.fenvetor.virginia.Radio132128.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains(Radio132128_PlaylistManager.STATUS))
		{
			String statusString = settings.getString(Radio132128_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * The ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ strings do not.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.virginia.Radio132128.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio132128_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name, or no playlist, gives ERROR_SAVING and an error broadcast. A null
	 * name is left out of the broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileSpec)
	{
		if ((playlist == null) || (fileSpec == null) || "".equals(fileSpec))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileSpec, null);
		}
		else
		{
			/*
			 * The loader also writes playlists to files.
			 */
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during the save reaches this instance.
			// onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileSpec);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Radio132128_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio132128_PlaylistManager.EXTRA_FILENAME, fileSpec);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileSpec, null);
				}
			}
		}
	}

	/**
	 * The field and the preferences are kept in step. commit() writes synchronously, so a
	 * getStatus call that follows reads the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.fenvetor.virginia.Radio132128.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(Radio132128_PlaylistManager.STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must be called first.
	 */
	private void broadcastError(String fileSpec, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(Radio132128_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio132128_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileSpec != null) intent.putExtra(Radio132128_PlaylistManager.EXTRA_FILENAME, fileSpec);
		if (playlistID != null) intent.putExtra(Radio132128_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not the field. It reflects the last setStatus call, which may
	 * come from an earlier process.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcasts always have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/*
		 * A running save is left to finish; a running load is cancelled.
		 */
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent passedIntent)
	{
		// A null intent is ignored.
		if (passedIntent != null)
		{
			String action = passedIntent.getAction();

			if (Radio132128_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				/*
				 * A zero or negative max age disables the stale check; without the
				 * extra, the max age is one day.
				 */
				String fileSpec = passedIntent.getStringExtra(Radio132128_PlaylistManager.EXTRA_FILENAME);
				// Zero from createLoadIntent disables the check; a missing extra means one day.
				long maxAgeMillis = passedIntent.getLongExtra(Radio132128_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((fileSpec == null) || "".equals(fileSpec))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileSpec, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileSpec, maxAgeMillis);
					// Cancellation takes precedence over a loaded playlist. An expander cancelled
					// by an earlier request also counts here.
					boolean loaderCancelled = ((loader != null) && loader.isCancelled());
					boolean expanderCancelled = ((expander != null) && expander.isCancelled());
					if (cancelRequested || loaderCancelled || expanderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileSpec, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent = new Intent();
							intent.setAction(Radio132128_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							Radio132128_PlaylistManager.currentPlaylist = playlist;
							intent.putExtra(Radio132128_PlaylistManager.EXTRA_FILENAME, fileSpec);
							intent.putExtra(Radio132128_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					}
					else
					{
						Intent intent = new Intent();
						intent.setAction(Radio132128_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						intent.putExtra(Radio132128_PlaylistManager.EXTRA_STATUS, status.name());
						intent.putExtra(Radio132128_PlaylistManager.EXTRA_FILENAME, fileSpec);
						broadcastManager.sendBroadcast(intent);
					}
				}
			}
			else if (Radio132128_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setCurrentPlaylist call during expansion does
				// not change the source.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;

				if (playlistToExpand != null)
				{
					String playlistID = playlistToExpand.id;
					boolean performingAdditionalExpansion;

					// All four arrays are needed and must map one-to-one, one entry per track.
					int filesResID = passedIntent.getIntExtra(Radio132128_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResID = passedIntent.getIntExtra(Radio132128_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = passedIntent.getIntExtra(Radio132128_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = passedIntent.getIntExtra(Radio132128_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileSpec = passedIntent.getStringExtra(Radio132128_PlaylistManager.EXTRA_FILENAME);
					// A null file name falls to the else branch. If saving is requested,
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileSpec))
					{
						/*
						 * An empty file name means there is nowhere to save the expanded
						 * playlist.
						 */
						performingAdditionalExpansion = false;
					}
					else
					{
						performingAdditionalExpansion = passedIntent.getBooleanExtra(Radio132128_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlistToExpand.description;
								builder.created = playlistToExpand.created;
								builder.creator = playlistToExpand.creator;
								builder.image = playlistToExpand.image;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent intent = new Intent();
							intent.setAction(Radio132128_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers read the expanded playlist.
							Radio132128_PlaylistManager.currentPlaylist = playlist;
							intent.putExtra(Radio132128_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Runs after the expanded broadcast. Status moves EXPANDED, SAVING, then
						// SAVED or ERROR_SAVING.
						if (performingAdditionalExpansion)
						{
							/*
							 * Save the expanded playlist to the requested file.
							 */
							savePlaylist(playlist, fileSpec);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// Nothing to expand: a load must have succeeded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio132128_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again or sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String fileSpec = passedIntent.getStringExtra(Radio132128_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileSpec);
			}
			else if (Radio132128_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				/*
				 * Cancel requests are handled in onStartCommand.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent passedIntent, int flags, int startID)
	{
		/*
		 * Cancel requests are handled here at once, instead of waiting in the queue
		 * behind the running work.
		 */
		if ((passedIntent != null) && Radio132128_PlaylistManager.ACTION_CANCEL.equals(passedIntent.getAction()))
		{
			// Runs on the main thread while the worker may be busy; the worker checks these flags
			// after loading or expanding.
			cancelRequested = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf() without a start ID stops the service whatever is queued, so queued
			// intents are not handled. onDestroy then cancels any running work.
			stopSelf();
		}

		/*
		 * The intent is always passed on to super so that it gets queued in the normal
		 * fashion.
		 */
		return super.onStartCommand(passedIntent, flags, startID);
	}

}
