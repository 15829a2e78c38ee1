/*
 * IntentService that loads, expands and saves Playlist objects on its worker thread, reporting
 * each step as a PlaylistStatus persisted in SharedPreferences and each outcome as a local
 * broadcast. onHandleIntent dispatches by action: LOAD reads a file through loadPlaylist and
 * checks its age, EXPAND rebuilds the last playlist with tracks taken from string-array resources
 * and may then save it, and SAVE writes the last playlist. The static lastPlaylist carries the
 * result of a LOAD or EXPAND into later EXPAND and SAVE requests, so those depend on an earlier
 * success. CANCEL is acted on in onStartCommand, outside the intent queue, by setting flags that
 * onHandleIntent checks after its work returns.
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

public class Radio132100_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names below; getActionPrefix exposes it so receivers can
	 * build matching filter strings.
	 */
	private static final String actionPrefix = "com.fenvetor.virginia.Radio132100.PlaylistManager.";

	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status is kept in this preferences file so components that never bind to the service can
	 * still query it through readStatus and the is... helpers.
	 */
	private static final String PREF_FILE = "com.fenvetor.virginia.Radio132100.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so a playlist produced by one service instance is still available to a later EXPAND
	 * or SAVE intent and to outside callers in the same process.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true in this class, so once a CANCEL arrives every later check in this
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	public Radio132100_PlaylistManager() {
		super("Radio132100_PlaylistManager");
	}


	public static String getActionPrefix() {
		return actionPrefix;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(final Playlist lastPlaylist) {
		Radio132100_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maxAge of 0 turns off the staleness test in loadPlaylist, which only compares ages when
	 * maxAge > 0, so a saved playlist of any age is returned.
	 */
	static Intent createLoadIntent(final Context context,
	                                      final String fileName) {
		Intent intent =
				new Intent(Radio132100_PlaylistManager.ACTION_LOAD, null, context,
						Radio132100_PlaylistManager.class);
		intent.putExtra(Radio132100_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio132100_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while status is SAVING, because savePlaylist reuses the loader
	 * field for the write; otherwise a running or pending load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread for every start request before IntentService queues the intent, so
	 * CANCEL can reach a loader or expander while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // 1 day default
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation can happen on another thread while loadPlaylist runs, so it is
					// checked only after it returns, both through the flag and through the
					// loader's own state set by onDestroy.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setLastPlaylist(playlist);

								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// setStatus must come before broadcastError, which copies the current
						// status field into the error broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND only works on a playlist left by an earlier LOAD or EXPAND; with none, it
				// falls to the final else and reports ERROR_EXPANDING with no ids.
				Playlist previousPlaylist = getLastPlaylist();
				String prevPlaylistId = null;

				if (previousPlaylist != null) {
					prevPlaylistId = previousPlaylist.id;

					// The four resource ids default to 0 and name parallel string arrays that
					// addTracks combines into tracks.
					final int filesResId =
							intent.getIntExtra(Radio132100_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(Radio132100_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Radio132100_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(Radio132100_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing file name still passes here;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean doSave =
							!"".equals(filename) &&
									intent.getBooleanExtra(Radio132100_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;


					// A cancel that arrived before building skips the resource reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					} else if (previousPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the previous id and name and copies title,
							// subtitle, description and category, so the expanded playlist keeps
							// the identity that receivers already know.
							expander = new Playlist.PlaylistBuilder(previousPlaylist.id,
									previousPlaylist.name);
							if (expander != null) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);
								expander.title = previousPlaylist.title;
								expander.subtitle = previousPlaylist.subtitle;
								expander.description = previousPlaylist.description;
								expander.category = previousPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's cancel state is checked before the result, so a cancel during
					// build reports CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setLastPlaylist(playlist);

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast and overwrites the stored
						// status with SAVING, then SAVED or ERROR_SAVING, so readStatus will no
						// longer report EXPANDED.
						if (doSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prevPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getLastPlaylist();
				String fileName = intent.getStringExtra(Radio132100_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel has a special case handler
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value; the field copy feeds broadcastError and the not-loaded broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must handle their
	 * absence.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns a playlist only for a successful, fresh load; every other outcome returns null and
	 * leaves the reason in status. Age is measured from the time before load began. Example:
	 * maxAge 86,400,000 and a timestamp two days old gives age 172,800,000 > maxAge, so STALE. A
	 * negative age, from a timestamp later than now, is also treated as stale.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 &&
							(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
	                                 final String fileName) {
		if (playlist == null ||
				fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one that wraps the playlist, so onDestroy's SAVING
			// check refers to this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(savedIntent);
				} catch (final IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

}
