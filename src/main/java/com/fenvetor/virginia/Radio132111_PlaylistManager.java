/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is kept in a volatile field and also written to private SharedPreferences,
 * which lets the static helpers report it without a service instance. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and parks the result in a
 * static field before broadcasting its id. An expand takes that parked playlist, adds tracks from
 * four resource string arrays through Playlist.PlaylistBuilder, and can then save it, so it needs
 * a prior load or setLoadedPlaylist. Cancel intents skip the queue and set flags that the running
 * task checks.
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

// IntentService that loads, expands and saves playlists in the background
public class Radio132111_PlaylistManager extends IntentService {
	/**
	 * Reused for both loading and saving; onStartCommand and onDestroy may mark it cancelled from
	 * the main thread while onHandleIntent runs on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * broadcastError and the NOT_LOADED broadcast read this field for EXTRA_STATUS, so every path
	 * sets it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the load branch checks it after loading and the expand branch
	 * checks it before building.
	 */
	private volatile boolean cancelled;	
	/**
	 * Assigned in onCreate, so it exists before any intent is handled; broadcasts stay inside the
	 * app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Private preferences file holding the single "STATUS" key that setStatus writes and
	 * readStatus reads.
	 */
	private static final String PREFS_NAME = "com.fenvetor.virginia.Radio132111.PlaylistManager";
	private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132111.PlaylistManager.";

	// Use objects to hold large data sets in memory between requesting and receiving Intents		
	private static Playlist loadedPlaylist;

	// Intents this service can perform
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expanding reads the parked playlist rather than a file; the intent carries only resource ids
	 * and an optional filename.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand; when the queued copy reaches onHandleIntent nothing further
	 * happens.
	 */
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	// Extra parameters for ACTION intents
	public static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; when absent onHandleIntent uses one day, 24*60*60*1000 = 86,400000,
	 * and a value of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are read with a default of 0 and passed to Resources.getStringArray, so
	 * each must name a string array resource.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intents broadcasted by this service
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED carries EXTRA_STATUS and the filename, while ERROR carries the status plus the
	 * filename or playlist id when known.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";		
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters for BROADCAST intents 
	public static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	/**
	 * Carries Playlist.id; the playlist itself stays in the static field for receivers to fetch.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";

	public Radio132111_PlaylistManager() {
		// Names the worker thread that IntentService creates.
		super("Radio132111_PlaylistManager");
	}

	// Read the latest status from storage
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		// Stays UNKNOWN when setStatus has never written a value.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	// Create an Intent that loads the given file whatever its age
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent, so it is delivered only to this service.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio132111_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so the file is used whatever its age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	// Load a Playlist from flat file; null if it is stale or could not be read
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader per request, kept in the field so a cancel arriving on the main thread can
		// reach it.
		loadTask = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if (loadTask != null) {
			try {
				// Captured before the load, so the age is measured against the moment of the
				// request.
				final long currentTimeMillis = System.currentTimeMillis();
				loadTask.load(this, filename);

				// A failed load stores ERROR_LOADING. A cancelled one returns null without a new
				// status, so the status field still holds what was set before, usually LOADING.
				if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loadTask.isCancelled() || loadTask.hasFailed())
					return playlist;		

				// Example: file stamped 10:00, now 10:30, age 1,800,000 ms; with the one-day
				// default it passes, with a max of 600,000 it becomes STALE.
				final long ageOfFileInMillis = currentTimeMillis - loadTask.timestamp;
				if (maxAgeMillis > 0 && (ageOfFileInMillis < 0 || ageOfFileInMillis > maxAgeMillis)) {
					// age of file is < 0 if system millisecs have been re-based;					
					// else age must be less than maxAgeMillis
					status = PlaylistStatus.STALE;
					setStatus(status);
					return null;
				}

				playlist = loadTask.getPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				// AudioService hears of the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty input records ERROR_SAVING and broadcasts an error instead of writing.
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}
		status = PlaylistStatus.SAVING;
		setStatus(status);
		// The loader is rebuilt around the given playlist for writing, and it replaces the field,
		// so a cancel during the save targets this writer.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null)
			return;
		try {			
			loadTask.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);

			// Let the app know the status has changed
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field is updated first, so broadcasts see the new status even when the preferences
		// cannot be written.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null)
			return;

		ed.putString("STATUS", status.name());
		// commit writes synchronously, so a readStatus call right after this one sees the new
		// value.
		ed.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save will use.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work from other components.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// Cancel running or queued tasks, except a save in progress
		if (status != PlaylistStatus.SAVING &&
				loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// Unlike the loader, the builder is cancelled whatever the current status.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();

		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		// Load a playlist from storage
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is stored before the filename is checked, then replaced by the outcome.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel of either task counts, since onStartCommand cancels both together.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || 
					(expandTask != null && expandTask.isCancelled())) { 
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
				return; 
			}

			if (playlist != null) {
				// Let the app know the status has changed
				Intent statusIntent = new Intent();
				statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Keep the playlist in memory for the receivers of the broadcast
				loadedPlaylist = playlist;
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(statusIntent);
			} else {
				final Intent statusIntent = new Intent();
				statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The field holds the status loadPlaylist last stored: STALE, NOT_FOUND or
				// ERROR_LOADING.
				statusIntent.putExtra(EXTRA_STATUS, status.name());
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(statusIntent);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// Expand the guid Playlist with track info from Resources
			setStatus(PlaylistStatus.EXPANDING);
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Taken into a local so that a concurrent setLoadedPlaylist cannot change it during
			// the expansion.
			final Playlist guidPl = loadedPlaylist;
			if (guidPl == null) {
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			if (cancelled) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, guidPl.id);
				return;
			} else if (guidPl != null) {
				final Resources res = getResources();

				if (res != null) {
					// The builder starts from the parked playlist's id and title, then copies its
					// directory, mediaRoot, fileType and ownerId.
					expandTask = new Playlist.PlaylistBuilder(guidPl.id, guidPl.title);
					if (expandTask != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] desc = res.getStringArray(descriptionsResId);
						final String[] audioTypes = res.getStringArray(trackTypesResId);

						expandTask.directory = guidPl.directory;
						expandTask.mediaRoot = guidPl.mediaRoot;
						expandTask.fileType = guidPl.fileType;
						expandTask.ownerId = guidPl.ownerId;
						// The arrays are passed in the order files, titles, descriptions, track
						// types.
						playlist = expandTask.addTracks(files, titles, desc, audioTypes).build();
					}
				}
			}

			// Checked after building, because a cancel may arrive while addTracks runs.
			if (expandTask != null && expandTask.isCancelled()) {
				status = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(status);
				broadcastError(null, guidPl.id);
				return;
			}

			// The playlist is handed to AudioService, then broadcast, then saved if requested.
			if (playlist != null) {
				status = PlaylistStatus.EXPANDED;
				setStatus(status);

				// Tell the AudioService the playlist has been expanded
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Let the app know the status has changed
					final Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the playlist in memory for the receivers of the broadcast
					loadedPlaylist = playlist;
					statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(statusIntent);
				}

				// Save to disk?
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else { 
				status = PlaylistStatus.ERROR_EXPANDING;
				setStatus(status);
				broadcastError(null, guidPl.id);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Save a Playlist to flat file
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is parked at the time this intent is handled.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		// Let the app know the status has changed
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set it just before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	// A cancel request is handled here at once instead of waiting in the work queue
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Checked before the request is queued, so a cancel acts even while another intent is
		// being handled.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null)
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// Stops the service; onDestroy then cancels any task still running or pending.
			this.stopSelf();
		}

		// The cancel intent is still queued as usual and reaches onHandleIntent, where it has no
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
