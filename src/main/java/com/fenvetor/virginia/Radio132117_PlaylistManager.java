/*
 * Runs playlist loading, expanding and saving on this IntentService's worker thread, one queued
 * action intent at a time, and reports each outcome through local broadcasts. Every step records a
 * status both in a volatile field and in shared preferences under the key "STATUS", so the static
 * getStatus and is* queries can read progress from other components. The static currentPlaylist is
 * set by a successful load or expand and is the input for expand and save. A cancel intent takes
 * effect in onStartCommand, on the main thread, which flags the active loader or expander while
 * the worker is still busy. onDestroy does the same, except for a loader that is saving.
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

public class Radio132117_PlaylistManager extends IntentService {

	/**
	 * Serves both loading and saving. It is volatile because the worker thread assigns it while
	 * onStartCommand and onDestroy read it and write its state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and checked by the load and expand branches after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the value is held at class level rather than per service instance and stays
	 * readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Broadcasts send status.name(), so receivers see the value from the most recent setStatus
	 * call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio132117_PlaylistManager() {
		super("Radio132117_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service with the LOAD action and the file path extra.
	 */
	static Intent createLoadIntent(Context context, String fullPathFileName) {
		final Intent intent = new Intent(Radio132117_PlaylistManager.ACTION_LOAD, null, context, Radio132117_PlaylistManager.class);
		intent.putExtra(Radio132117_PlaylistManager.EXTRA_FILENAME, fullPathFileName);
		// A maximum age of 0 ms disables the age check of the saved playlist.
		intent.putExtra(Radio132117_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or read error. Cancel
	 * leaves the status as the caller set it. Example with a 24 h limit: a file
	 * saved 25 h ago is 90,000,000 ms old, so it is STALE. A timestamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String fullPathFilename, long maxAgePlaylist) {

		Playlist outPlaylist = null;

		// Create a new loader to do the work.

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Get the current time.
				long timeStampTest = System.currentTimeMillis();

				// Load the existing playlist from the specified file.
				loader.load(this, fullPathFilename);

				// Check for cancellation or error.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null here without setting a status; onHandleIntent then
				// records CANCELLED_LOADING.
				if (loader.isCancelled()
						|| loader.hasFailed())
					return outPlaylist;

				// Get the age of the saved playlist.
				timeStampTest -= loader.timestamp;

				// Enforce the maximum age for the existing playlist.
				if (maxAgePlaylist > 0
						&& (timeStampTest < 0
						|| timeStampTest > maxAgePlaylist)) {
					setStatus(PlaylistStatus.STALE);
					return outPlaylist;
				}

				// Build the playlist from the loaded file.
				outPlaylist = loader.getPlaylist(this);
				// FRESH is recorded before AudioService is told, and the loaded broadcast is sent
				// later by onHandleIntent.
				setStatus(PlaylistStatus.FRESH);
				// Let the audio service know about the loaded playlist.
				AudioService.onPlaylistLoaded(outPlaylist);

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return outPlaylist;
	}

	// Static methods for interrogating the current state of the manager from outside.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences hold no "STATUS" entry, for example before any action
		// has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(Radio132117_PlaylistManager.MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			// valueOf needs an exact enum constant name, which setStatus always supplies by
			// writing status2.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared prefix for the actions and broadcasts. getActionPrefix adds the trailing dot so a
	 * receiver can match every name built from it. MANAGER_NAME holds the same string and names
	 * the preferences file.
	 */
	private static final String ACTION_NAME = "com.fenvetor.virginia.Radio132117.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_NAME + ".";
	}

	private static final String ACTION_LOAD = ACTION_NAME + ".action.LOAD";
	private static final String BROADCAST_LOADED = ACTION_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Extra keys use a different prefix that lacks the "Radio132117" part, so they do not start
	 * with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_SAVE = ACTION_NAME + ".action.SAVE";
	private static final String BROADCAST_SAVED = ACTION_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND = ACTION_NAME + ".action.EXPAND";
	private static final String BROADCAST_EXPANDED = ACTION_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_NAME + ".broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_CANCEL = ACTION_NAME + ".action.CANCEL";
	private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String MANAGER_NAME = "com.fenvetor.virginia.Radio132117.PlaylistManager";

	/**
	 * Lets other code supply the playlist that the expand and save actions operate on.
	 */
	static void setCurrentPlaylist(Playlist current_playlist) {
		Radio132117_PlaylistManager.currentPlaylist = current_playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
			// while SAVING, leaves this write alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify the activities.
				Intent intEvent = new Intent();
				intEvent.setAction(Radio132117_PlaylistManager.BROADCAST_SAVED);
				intEvent
						.addCategory(Intent.CATEGORY_DEFAULT);
				intEvent
						.putExtra(Radio132117_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intEvent);
				// A successful save returns here. A rejected argument or an IOException falls
				// through to ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first so broadcastError and the NOT_LOADED broadcast send this value.
	 * commit writes synchronously, so getStatus in another component sees the change once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		SharedPreferences prefs =
				getSharedPreferences(Radio132117_PlaylistManager.MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status2.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fullPathName,
							 String uniqueAlbumID) {
		Intent intEvent = new Intent();
		intEvent.setAction(Radio132117_PlaylistManager.BROADCAST_ERROR);
		intEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send the status.
		intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_STATUS, status.name());
		// Send the full path file name if it exists.
		if (fullPathName != null) {
			intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_FILENAME, fullPathName);
		}
		// Send the unique album ID if it exists.
		if (uniqueAlbumID != null) {
			intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_PLAYLIST_ID, uniqueAlbumID);
		}
		broadcastManager.sendBroadcast(intEvent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading, and isSaving counts it as saving too, because an expand can
		// be followed by a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every branch of onHandleIntent and
		// savePlaylist sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any running loader or expander.
		// But don't interrupt a saving loader.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Don't do any more work if not given a valid intent.
		if (intent == null)
			return;

		// Get the intent and its action.
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fullPathFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the age limit is 86,400,000 ms (24 h). createLoadIntent passes 0
			// to turn the age check off.
			long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Validate the filename then load the saved playlist.
			if (fullPathFileName != null
					&& !"".equals(fullPathFileName)) {
				Playlist playlist = loadPlaylist(fullPathFileName, maxAgePlaylist);
				// Checked after loading because a cancel can arrive on the main thread while the
				// load runs. Any of the three flags leads to CANCELLED_LOADING, which replaces
				// whatever status loadPlaylist set.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						// Notify the activities.
						Intent intEvent = new Intent();
						intEvent.setAction(Radio132117_PlaylistManager.BROADCAST_LOADED);
						intEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_FILENAME, fullPathFileName);
						intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intEvent);
					} else {
						// Notify the activities that no playlist was loaded.
						Intent intEvent = new Intent();
						intEvent.setAction(Radio132117_PlaylistManager.BROADCAST_NOT_LOADED);
						intEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_STATUS, status.name());
						intEvent.putExtra(Radio132117_PlaylistManager.EXTRA_FILENAME, fullPathFileName);
						broadcastManager.sendBroadcast(intEvent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fullPathFileName, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fullPathFileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Rebuilds currentPlaylist from four string-array resources named by the intent. The
			// resource IDs default to 0 when an extra is missing.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String uniqueAlbumID = playlist.id;
				Playlist updatedPlaylist = null;
				// Get the resource IDs needed to expand the playlist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fullPathName = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename with the flag set still gives
				// true. savePlaylist then rejects the null name and records ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fullPathName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!cancelled) {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the id and name, and the remaining metadata is
							// copied before the tracks are added and the playlist is built.
							expander =
									new Playlist.PlaylistBuilder(playlist.id,
											playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.category = playlist.category;
								expander.artist = playlist.artist;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								updatedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				// A cancel during addTracks or build is caught here, after the fact, and the built
				// playlist is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uniqueAlbumID);
					return;
				}
				if (updatedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know about the expanded playlist.
					AudioService.onPlaylistExpanded(updatedPlaylist);
					if (updatedPlaylist != null) {
						// Notify the activities.
						Intent intEvent = new Intent();
						intEvent.setAction(
								Radio132117_PlaylistManager.BROADCAST_EXPANDED);
						intEvent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// receivers and later save actions see the expanded version.
						currentPlaylist = updatedPlaylist;
						intEvent
								.putExtra(
										Radio132117_PlaylistManager.EXTRA_PLAYLIST_ID,
										updatedPlaylist.id);
						broadcastManager.sendBroadcast(intEvent);
					}
					// The save runs on the same worker thread, so the final recorded status
					// becomes SAVED or ERROR_SAVING, not EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(updatedPlaylist, fullPathName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, uniqueAlbumID);
				}
			} else {
				// No current playlist exists to expand, so the error broadcast carries neither a
				// file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// When currentPlaylist is null, savePlaylist records ERROR_SAVING and broadcasts an
			// error.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the expander or loader, whichever is present.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as the intent arrives, so it reaches the running load
			// or expand at once instead of waiting behind it in the queue.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
