/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, handling
 * queued intents one at a time on its worker thread. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading/isSaving/isExpanding
 * checks can read it from outside the service. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The last loaded or expanded playlist is kept in a
 * static field that expand and save read. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander.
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

public class Radio132101_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors;
	 * EXPAND and SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request; the LOAD and EXPAND branches check it after or before their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio132101_PlaylistManager()
	{
		super("Radio132101_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service for the given file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvetor.virginia.Radio132101.PlaylistManager.action.LOAD", null,
				context, Radio132101_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check when loading
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the file is too old, or on an I/O
	 * error. A cancelled load leaves the status set by the caller unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stays null on a cancelled or failed load, so the caller can tell it apart from a loaded
		// playlist.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus resultStatus = null;

			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long age = now - loader.timestamp;

				// With the default of 86,400,000 ms, a file stamped 90,000,000 ms before now is
				// STALE; a timestamp later than now gives a negative age and is also STALE.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				resultStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only after an exception, so resultStatus is NOT_FOUND or ERROR_LOADING here.
			setStatus(resultStatus);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences("com.fenvetor.virginia.Radio132101.PlaylistManager",
				Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains("STATUS"))
		{
			// The stored text must be a PlaylistStatus constant name, since valueOf throws
			// IllegalArgumentException for anything else.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the shared prefix of this service's action and broadcast names.
	 */
	public static String getPrefix()
	{
		return "com.fenvetor.virginia.Radio132101.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field loader, so onDestroy's SAVING check keeps a running save
			// from being flagged as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write; the error
		// broadcast still carries the filename when there is one.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.fenvetor.virginia.Radio132101.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null)
			{
				spe.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast finds the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.fenvetor.virginia.Radio132101.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86,400,000 ms, one day; createLoadIntent
				// passes 0 instead.
				long maxAge = intent.getLongExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel flag wins over any result, even if a playlist was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
							intent2.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intent2.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenvetor.virginia.Radio132101.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					// Kept so the later error broadcasts name the playlist that was being
					// expanded.
					String loadId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing id extra gives 0, which is not a valid resource, so getStringArray
					// would throw Resources.NotFoundException; callers must supply all four ids.
					int filesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = (("".equals(filename)) ? false : intent.getBooleanExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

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
							// The expanded playlist keeps the original id and name, and the lines
							// below copy its other metadata.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (expander != null)
							{
								String[] filenamesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// A cancel that reached the builder during build is reported even if a
					// playlist came back.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						if (saveAfterExpand)
						{
							// Runs after the EXPANDED broadcast, so listeners see the expansion
							// before the save result.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenvetor.virginia.Radio132101.PlaylistManager.action.SAVE".equals(action))
			{
				// Marked before savePlaylist, which also covers a null current playlist by ending
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvetor.virginia.Radio132101.PlaylistManager.action.CANCEL".equals(action))
			{
				// Already handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each request arrives, before the intent is queued, so a CANCEL
	 * reaches work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.fenvetor.virginia.Radio132101.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
