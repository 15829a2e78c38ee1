/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress in the status field and
 * also writes it to SharedPreferences, so the static readers such as readStatus can query it from
 * any context. A load fills the static currentPlaylist; an expand reads that playlist, replaces it
 * with one built from resource string arrays and may then save it; a save writes currentPlaylist
 * to a file. Outcomes go out as local broadcasts carrying the filename, playlist id or status
 * name, while a CANCEL intent is acted on in onStartCommand before it is queued.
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

/**
 * PlaylistManager is an IntentService that loads, expands or saves playlists in the background, outside of the UI. It
 * also takes care of persisting the status of the loader/expander, using SharedPreferences. This updates a "status"
 * parameter indicating how far the processing of the current request has got. Results are reported with local
 * broadcasts.
 */

public class Radio132108_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; set after a successful load or expand
	 * and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader was created last, by loadPlaylist or by savePlaylist, so onDestroy
	 * checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio132108_PlaylistManager() {
		super("Radio132108_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio132108_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The prefix ends with a dot; without that dot it is also the SharedPreferences file name used
	 * by setStatus and readStatus.
	 */
	public static String getPrefix() {
		return "com.fenvetor.virginia.Radio132108.PlaylistManager.";
	}

	/**
	 * These checks read the persisted status rather than the field, so they give the last status
	 * written even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio132108_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must cope with
	 * either one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file too old or missing, or hits
	 * an I/O error. All but the first set a status of their own; a cancel leaves LOADING in
	 * place.
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAgeMS) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this loader while load is
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Mark the start time
				long startLoadingTimeMillis = System.currentTimeMillis();
				// Load the playlist
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check its age is acceptable
				long fileAgeMS = startLoadingTimeMillis - loader.timestamp;
				// With the default max of 86,400,000 ms and a timestamp 90,000,000 ms before the
				// start, the age exceeds the max and gives STALE; a timestamp later than the start
				// gives a negative age and is also STALE, and a max of zero or less skips the
				// check.
				if (maxFileAgeMS > 0 && (fileAgeMS < 0 || fileAgeMS > maxFileAgeMS)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Build the playlist from the loaded data
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader from savePlaylist, so it is not
		// cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Load data from file
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always puts 0.
				final long maxFileAgeMS = intent.getLongExtra(
						"com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxFileAgeMS);
					// A cancelled load returns null with LOADING still set, so cancellation is
					// checked first and overrides any result.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							// Send "load succeeded" broadcast
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
										fileName);
								broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						}
						else {
							// Send "load failed" broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
									fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// Expand data into playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken as a local copy so a call to setCurrentPlaylist during the expansion does
				// not change the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Read the arguments
					final int filesArrayResourceId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResourceId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResourceId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResourceId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistToFilename = intent
							.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name; a null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylistAfterExpansion = !"".equals(savePlaylistToFilename)
							&& intent.getBooleanExtra(
									"com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this request started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							String[] files = null, titles = null, descriptions = null, trackTypes = null;
							// Stored in the field so a CANCEL can call cancel() while addTracks or
							// build is running.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesArrayResourceId);
								titles = resources.getStringArray(titlesArrayResourceId);
								descriptions = resources.getStringArray(descriptionsArrayResourceId);
								trackTypes = resources.getStringArray(trackTypesArrayResourceId);
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when build returned a playlist, so a cancel wins over a
					// finished expansion.
					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Send "expansion succeeded" broadcast
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source as the current
								// playlist before the broadcast.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (savePlaylistAfterExpansion) {
								// Runs after the EXPANDED broadcast and moves the status on to
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, savePlaylistToFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				// If currentPlaylist is null or the filename is null or empty, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME"));
			}
			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// that is still running; the CANCEL intent is still passed to super and later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * SAVING is set before the loader field is replaced, so onDestroy leaves this save loader
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename) {
		if (playlist != null && saveToFilename != null && !"".equals(saveToFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveToFilename);
					setStatus(PlaylistStatus.SAVED);
					// Send "save succeeded" broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
							saveToFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveToFilename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1), 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

}
