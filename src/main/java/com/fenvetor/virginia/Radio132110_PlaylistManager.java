/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress with setStatus, which saves the
 * status in shared preferences so the static helpers can read it from any component without a
 * service instance. Results and failures go out as local broadcasts. The playlist being worked on
 * is held in a static field shared with other code: LOAD and EXPAND replace it on success, and
 * EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, which flags
 * the running loader or builder while the worker thread is busy.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.virginia.Playlist.PlaylistBuilder;
import com.fenvetor.virginia.Playlist.PlaylistLoader;
import com.fenvetor.virginia.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132110_PlaylistManager extends IntentService {
	public Radio132110_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio132110_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only CANCEL sets this, and nothing resets it, so any LOAD or EXPAND handled later by the
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the cached copy however old it is; without this
	 * extra, onHandleIntent falls back to 86400000 ms (24 h).
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.action.LOAD", null, context, Radio132110_PlaylistManager.class);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast name used here begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.virginia.Radio132110.PlaylistManager.";
	}
	
	/**
	 * Returns null on cancel, failure, a stale copy or an exception, and the saved status says
	 * which; only a fresh copy is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long useCacheLessThanThisManyMillisecondsOld) {
		Playlist loadedPlaylist = null;
		
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.load(Radio132110_PlaylistManager.this, filename);
				// A cancel without failure returns without setting a status, so LOADING stays
				// until onHandleIntent sees the cancelled loader and sets CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// For example, with a limit of 86400000 and a timestamp 2 h before the load began,
				// the age is 7200000 and the copy is FRESH; a timestamp later than the start gives
				// a negative age, which counts as STALE unless the limit is 0 or less.
				long playlistAgeInMilliseconds = loadStartTime - loader.timestamp;
				// A maximum age of zero or less accepts the cached playlist regardless of its age
				if(useCacheLessThanThisManyMillisecondsOld <= 0 || (playlistAgeInMilliseconds >= 0 && playlistAgeInMilliseconds <= useCacheLessThanThisManyMillisecondsOld)) {
					loadedPlaylist = loader.getPlaylist(Radio132110_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException error) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call that follows setStatus already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.fenvetor.virginia.Radio132110.PlaylistManager", 0);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been saved; the saved string must be a PlaylistStatus
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences settings = null;
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		settings = context.getSharedPreferences("com.fenvetor.virginia.Radio132110.PlaylistManager", 0);
		if(settings != null && settings.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio132110_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio132110_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Sends the current status so receivers can tell which failure happened; the filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
			newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
	 * broadcast if the input is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if(playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a CANCEL that arrives during the save marks this
		// saving loader as cancelled.
		loader = new PlaylistLoader(playlistToSave);
		if(loader == null) {
			return;
		}
		Intent newIntent;
		try {
			loader.save(Radio132110_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			 newIntent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.broadcast.PLAYLIST_SAVED");
			 newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			 newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
			 broadcastManager.sendBroadcast(newIntent);
		} catch (IOException error) {
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts in this helper and in isSavingOrExpanding, because an expand may save when
	 * it finishes.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		return temp == PlaylistStatus.LOADING || temp == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		return temp == PlaylistStatus.SAVING || temp == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled on shutdown.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Each intent is handled in turn on the worker thread, so LOAD, EXPAND and SAVE never overlap
	 * within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.virginia.Radio132110.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
				long useCacheLessThanThisManyMillisecondsOld = intent.getLongExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, useCacheLessThanThisManyMillisecondsOld);
				// A result is sent only when none of the three cancel sources is set: the service
				// flag, the loader or the builder.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if(loadedPlaylist != null) {
						Intent newIntent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist changes only on success, so a failed load keeps the
						// previous one.
						currentPlaylist = loadedPlaylist;
						
						newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
						newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(newIntent);
					}
					else {
						// Report the failed load together with the status that caused it
						Intent newIntent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenvetor.virginia.Radio132110.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToBeExpanded = getCurrentPlaylist();
				if(playlistToBeExpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlistToBeExpanded.id;
				// All four extras must name string-array resources; a missing extra defaults to 0,
				// which getStringArray rejects with Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename still reads the save flag, since "".equals(null) is false;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// Checked before any building starts, so a cancel that arrived earlier skips the
				// resource reads.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpanded.id);
					return;
				}
				else if (playlistToBeExpanded != null) {
					Resources r = getResources();
					if(r != null) {
						expander = new PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.name);
						if(expander != null) {

							String[] filesArray = r.getStringArray(filesResourceId);
							String[] titlesArray = r.getStringArray(titlesResourceId);
							String[] descriptionsArray = r.getStringArray(descriptionsResourceId);
							String[] trackTypesArray = r.getStringArray(trackTypesResourceId);

							// Copies the header fields so the expanded playlist keeps the
							// original's title, creator, description and image.
							expander.title = playlistToBeExpanded.title;
							expander.creator = playlistToBeExpanded.creator;
							expander.description = playlistToBeExpanded.description;
							expander.image = playlistToBeExpanded.image;

							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// The builder is checked after build(), so a cancel during building throws away
				// its result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent newIntent = new Intent("com.fenvetor.virginia.Radio132110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						
						newIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// The save runs on the same thread right after the expanded broadcast, so
					// receivers see PLAYLIST_EXPANDED before the save result, and the status moves
					// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.fenvetor.virginia.Radio132110.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, which may come from LOAD, EXPAND or
				// setCurrentPlaylist.
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.fenvetor.virginia.Radio132110.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * even while the worker thread is busy with a long job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.fenvetor.virginia.Radio132110.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
