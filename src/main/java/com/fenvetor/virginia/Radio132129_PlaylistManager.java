/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it, with onHandleIntent
 * choosing the job from the Intent action. Results go out as local broadcasts carrying the file
 * name, the playlist id or the status. The status is also written to a named SharedPreferences
 * file, so static helpers such as getStatus can read it from any ContextWrapper. The static
 * currentPlaylist links the actions: a load or expand replaces it, while expand and save read it
 * and send an error broadcast when it is null. A CANCEL intent is handled in onStartCommand on the
 * calling thread, which flags the running loader and builder while queued work is still in
 * progress.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132129_PlaylistManager
	extends IntentService
{
	// -----------------------------------------------------------------------------------
	// | Public constants -- Actions
	// -----------------------------------------------------------------------------------
	public static final String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE =
		getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";

	// -----------------------------------------------------------------------------------
	// | Public constants -- Extras
	// -----------------------------------------------------------------------------------
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The extra keys are fixed literals rather than built from getPrefix(), so changing the prefix
	 * leaves them unchanged.
	 */
	public static final String EXTRA_FILENAME =
		"com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
		"com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Builds a LOAD intent whose max age is 0, so a file of any age is accepted and never reported
	 * as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio132129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L
		);
		return intent;
	}
	// -----------------------------------------------------------------------------------
	// | Public constants -- Receivable broadcasts
	// -----------------------------------------------------------------------------------
	public static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; onHandleIntent uses it when a LOAD
	 * intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS =
		24 * 60 * 60 * 1000;
	// -----------------------------------------------------------------------------------
	// | Public constants -- Other
	// -----------------------------------------------------------------------------------
	// Prefix is used for both Intent 'action's and also SharedPreferences file name
	// -----------------------------------------------------------------------------------
	public static String getPrefix()
	{
		return "com.fenvetor.virginia.Radio132129.PlaylistManager.";
	}

	// -----------------------------------------------------------------------------------
	// | Private vars
	// -----------------------------------------------------------------------------------
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile
	 * for visibility between them.
	 */
	private volatile boolean cancelled;

	/** The current loaded, expanded, and/or saved playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so setStatus must be called before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio132129_PlaylistManager()
	{
		super("Radio132129_PlaylistManager");
	}

	// -----------------------------------------------------------------------------------
	// | Private methods
	// -----------------------------------------------------------------------------------
	private Playlist loadPlaylist(
		final String fileName,
		final long maxAgeMillisecs
	)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
		{
			return null;
		}
		final Playlist playlist;
		try
		{
			// The time is taken before load() runs, so the time spent reading the file is not
			// counted toward the age.
			final long dateNow = System.currentTimeMillis();
			this.loader.load(this, fileName);
			if (this.loader.isCancelled())
			{
				return null;
			}
			else if (this.loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with maxAge 86,400,000 and a saved timestamp 90,000,000 ms before dateNow,
			// age exceeds the limit and the result is STALE; a timestamp later than now gives a
			// negative age, which is also STALE.
			final long age = dateNow - this.loader.timestamp;
			if (
				(maxAgeMillisecs > 0) &&
				((age < 0) || (age > maxAgeMillisecs))
			)
			{
				// ...Playlist expired
				//
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent broadcasts it or
			// stores it in currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (final FileNotFoundException e)
		{
			// ...File not found
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	// -----------------------------------------------------------------------------------
	// | Public methods
	// -----------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return Radio132129_PlaylistManager.currentPlaylist;
	}
	/**
	 * Reads the persisted status, so callers outside the service can query it; the file name is
	 * the prefix without its trailing dot.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context_)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Note: A named file is used, so the status stays apart from the app's default
		// SharedPreferences
		//
		final android.content.SharedPreferences prefs =
			context_.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (
			(prefs != null) &&
			prefs.contains("STATUS")
		)
		{
			// The stored value is an enum name written by setStatus; Enum.valueOf throws
			// IllegalArgumentException for a name that is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	static void setCurrentPlaylist(Playlist playlist_)
	{
		Radio132129_PlaylistManager.currentPlaylist = playlist_;
	}

	/**
	 * Writes through a loader wrapped around the given playlist; the first failure sets
	 * ERROR_SAVING and sends an error broadcast instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (
			(playlist == null) ||
			(fileName == null) || ("".equals(fileName))
		)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a later CANCEL or onDestroy acts on this save loader
		// and not on an earlier load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
		{
			return;
		}
		try
		{
			// The status becomes SAVED, and the broadcast is sent, only if save() returns without
			// an IOException.
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and the shared file together, so the in-service status and the status seen
	 * by getStatus stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Note: A named file is used, so the status stays apart from the app's default
		// SharedPreferences
		//
		final android.content.SharedPreferences prefs =
			getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status with the file name and playlist id when they are non-null;
	 * receivers tell the failure kind apart by EXTRA_STATUS.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	// -----------------------------------------------------------------------------------
	// | Overridden methods
	// -----------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster must exist before any intent is handled, because every result path sends
		// through it.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader doing a save is not marked cancelled, so destroying the service does not flag a
		// save that is in progress.
		if (
			(this.status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			( loader.isRunning() ||
			  loader.isPending())
		)
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (
			(expander != null) &&
			(expander.isRunning() ||
			 expander.isPending())
		)
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent can arrive when the system restarts the service, and it is ignored.
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is written first, so isLoading reports true for the whole time the file is
			// being read.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Returns null on cancel, failure, staleness or a missing file; each case except
			// cancel sets its own status first.
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// If the user touched the cancel button
			//
			if (
				cancelled ||
				( (this.loader != null) &&
				  (this.loader.isCancelled()) ) ||
				( (this.expander != null) &&
				  (this.expander.isCancelled()) )
			)
			{
				// A cancel takes priority over any result, so a playlist loaded before the cancel
				// was seen is dropped without updating currentPlaylist.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					// Send broadcast
					//
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Important: Update the currently-loaded playlist
					currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, fileName);
					// Receivers can match this id against later EXPANDED broadcasts.
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(intent2);
				}
			}
			else
			{
				// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
				final Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// Sends the status that loadPlaylist set, so receivers can tell a stale file from
				// a missing or unreadable one.
				intent2.putExtra(EXTRA_STATUS, this.status.name());
				intent2.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(intent2);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final String playlistId;
			// The input is read once into a local variable, so a replacement of currentPlaylist
			// during the build does not change which playlist is expanded.
			final Playlist playlistIn = Radio132129_PlaylistManager.currentPlaylist;
			if (playlistIn != null)
			{
				playlistId = playlistIn.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final Playlist playlistOut;
			// Each resource id defaults to 0 when its extra is absent, so callers need to pass all
			// four string-array ids.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName =
				intent.getStringExtra(EXTRA_FILENAME);
			// The save is skipped for an empty file name unless the flag is set; a null name still
			// reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding =
				(!("".equals(fileName))) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// If the user touched the cancel button
			//
			if (cancelled)
			{
				// A cancel that arrives before the build starts skips the resource reads entirely.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIn.id);
				return;
			}
			else if (playlistIn != null)
			{
				final Resources res = getResources();
				if (res != null)
				{
					// The builder keeps the id and title, and the lines that follow copy the base
					// URL, extension, author and image, so the expanded playlist replaces the
					// original under the same id.
					this.expander = new Playlist.PlaylistBuilder(playlistIn.id, playlistIn.title);
					if (this.expander != null)
					{
						final String[] filesResIdStrArray = res.getStringArray(filesResId);
						final String[] titlesResIdStrArray = res.getStringArray(titlesResId);
						final String[] descriptionsResIdStrArray = res.getStringArray(descriptionsResId);
						final String[] trackTypesResIdStrArray = res.getStringArray(trackTypesResId);
						this.expander.baseUrl = playlistIn.baseUrl;
						this.expander.fileExtension = playlistIn.fileExtension;
						this.expander.author = playlistIn.author;
						this.expander.imageUrl = playlistIn.imageUrl;
						// The four arrays are passed in parallel, in order: files, titles,
						// descriptions and track types.
						playlistOut = this.expander.addTracks(
							filesResIdStrArray,
							titlesResIdStrArray,
							descriptionsResIdStrArray,
							trackTypesResIdStrArray
						).build();
					}
					else
					{
						playlistOut = null;
					}
				}
				else
				{
					playlistOut = null;
				}
			}
			else
			{
				playlistOut = null;
			}
			
			// If the user touched the cancel button
			//
			if ((this.expander != null) && (this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlistOut != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced
				// with it.
				AudioService.onPlaylistExpanded(playlistOut);
				if (playlistOut != null)
				{
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Important: Update the currently-loaded playlist
					currentPlaylist = playlistOut;
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
					this.broadcaster.sendBroadcast(intent2);
				}
				// The save runs after the EXPANDED broadcast, so receivers learn of the expansion
				// before the SAVING status is written.
				if (saveAfterExpanding)
				{
					savePlaylist(playlistOut, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is set before the checks in savePlaylist, which may immediately overwrite it
			// with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio132129_PlaylistManager.currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still running on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is checked after loading and before expanding.
				this.cancelled = true;
				if (loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					this.expander.cancel();
				}
				// stopSelf() leads to onDestroy, which cancels any loader or builder that is still
				// running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
