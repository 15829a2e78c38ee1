/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to SharedPreferences, so other components can poll it through readStatus and its
 * helpers. LOAD reads a file through Playlist.PlaylistLoader and, on success, sets the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist from string-array resources and can then save
 * it, and SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main
 * thread by setting volatile flags that the worker checks after each operation.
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

public class Radio132126_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus has to run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there. Nothing shown resets it, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Points at the loader or builder currently in use, so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE take it as input, and it
	 * changes only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = 
			"com.fenvetor.virginia.Radio132126.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILES_RES_ID = 
			"com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = 
			"com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			"com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static final String PREF_KEY_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = 
			"com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Radio132126_PlaylistManager() {
		super("Radio132126_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0; an intent without this extra gets a 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String loadFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132126_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale copy, missing file or I/O error. Cancel leaves the
	 * status as it was (LOADING when called from onHandleIntent); failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// Taken before loading, so the time spent reading is not counted as age.
			long timeBeforeLoading = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Still "fresh"?
			long ageMillis =
					timeBeforeLoading - loader.timestamp;
			// Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms before the request,
			// the age exceeds the limit and the result is STALE. A negative age (a timestamp later
			// than the request) is also treated as stale.
			if (maxAgeMillis > 0
					&& (ageMillis < 0
					|| ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Success
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

    /**
     * Reads the same preferences file that setStatus writes and returns UNKNOWN when the key is
     * absent. valueOf throws IllegalArgumentException if the stored text is not an enum constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                contextWrapper.getSharedPreferences(
                        "com.fenvetor.virginia.Radio132126.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves SAVING → SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Success
			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(responseIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * The field is updated first, and commit() writes the preference synchronously, so the value
	 * is stored before the caller sends any broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

		SharedPreferences pref =
				getSharedPreferences(
						"com.fenvetor.virginia.Radio132126.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Adds the current status name so receivers can tell which operation failed; filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call; every broadcast path depends on it being
		// non-null.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left alone here. An active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state =
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();	
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so even a rejected request goes through LOADING
			// to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loadPlaylist returns, and it takes precedence over the result: if
			// cancellation is seen, even a loaded playlist is dropped and CANCELLED_LOADING is
			// reported.
			if ((cancelled)
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// Success
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist.
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}
			} else {
				// Couldn't load playlist
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status holds whatever loadPlaylist last set, for example STALE, NOT_FOUND
				// or ERROR_LOADING, so receivers can tell why the load failed.
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
			}

		} else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);

			// Works from the shared current playlist, so a load or expand must have succeeded
			// earlier in this process.
			Playlist playlistToExpand = currentPlaylist;

			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlistToExpand.id;

			// All four ids default to 0 when absent; the caller is expected to supply valid
			// string-array resource ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty string turns off saving. A null filename passes this check, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = false;
			if (!"".equals(savedPlaylistFilename)) {
				saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Cancelled prior to expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {

				Resources res = getResources();
				if (res != null) {

					// The new builder takes its id and title from the source playlist; the
					// remaining metadata is copied field by field below.
					expander = new Playlist.PlaylistBuilder(
							playlistToExpand.id, playlistToExpand.title);

					if(expander != null) {

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(trackTypesResId);

						expander.description = playlistToExpand.description;
						expander.author = playlistToExpand.author;
						expander.category = playlistToExpand.category;
						expander.artworkUrl = playlistToExpand.artworkUrl;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			// Checked before the result is used, so a cancel during building reports
			// CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				// Cancelled during expansion
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist object.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Success
				if (expandedPlaylist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the shared playlist means a later SAVE or EXPAND works on the
					// expanded version.
					currentPlaylist = expandedPlaylist;
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}

				// Runs in the same worker call, so the status moves EXPANDED → SAVING → SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, savedPlaylistFilename);
				}
			} else {
				// Couldn't expand playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)){
			// SAVING is set again inside savePlaylist; the bad-input branch there overrides it
			// with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancellation is handled in onStartCommand

		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued. That lets CANCEL
	 * reach the work currently running on the worker thread, which handles the queue one intent at
	 * a time. The CANCEL intent is still passed to super and reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state =
							Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
