/*
 * Runs playlist work as an IntentService. Load, expand and save requests arrive as intents and are
 * handled one at a time on a worker thread in onHandleIntent, while cancel requests are caught
 * earlier in onStartCommand. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static helpers can report progress to any component with a Context.
 * The loaded or expanded playlist is kept in a static field, and most outcomes are reported as
 * local broadcasts. An expand needs a prior load or expand, because it starts from that stored
 * playlist.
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

public class Radio132125_PlaylistManager extends IntentService
{
	/**
	 * Both the request actions and the broadcast names start with this prefix, and getActionPrefix
	 * exposes it so receivers can build matching filters. The extra keys below use a different
	 * prefix, so receivers must read them by these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132125.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.fenvetor.virginia.Radio132125.PlaylistManager";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any single service instance. A successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist _current_playlist = null;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a cancel request and never reset in this class, so later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	public Radio132125_PlaylistManager()
	{
		super("Radio132125_PlaylistManager");
	}
	
	/**
	 * Sets the max age to zero, which turns off the staleness check in loadPlaylist, so a saved
	 * copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, 
								   null, 
								   context, 
								   Radio132125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader field holds the loader doing the save, so it is
		// left alone; a pending or running load is marked cancelled instead.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, with the status
	 * set to match; only cancellation leaves the status unchanged. Example: with maxAgeMillis
	 * 86,400,000 and a saved timestamp 90,000,000 ms old, age exceeds the limit and the status
	 * becomes STALE. A negative age, meaning a timestamp in the future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;			
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancellation the caller detects the stop through loader.isCancelled(), so no
				// status is written here.
				if (this.loader.isCancelled()) return playlist;
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - this.loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist and saves through it. A null
	 * playlist, null filename or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				    this.broadcastManager.sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		} 
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this one reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				PREFERENCES_NAME, 
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Shared preferences persist, so this can be
	 * the last status from an earlier run.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, 
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Radio132125_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio132125_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio132125_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Radio132125_PlaylistManager._current_playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio132125_PlaylistManager._current_playlist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return Radio132125_PlaylistManager.ACTION_PREFIX;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default, 86,400,000 ms, applies only when the extra is absent.
				// createLoadIntent always sets it to zero.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(long) (1 * 24 * 60 * 60 * 1000)); // one day
				if (filename != null && !"".equals(filename)) {
					// OK
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Cancellation can come from three places: the instance flag, the loader's state
				// or the expander's state. Any one of them sends the cancelled path.
				if (!this.cancelled
						&& (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
					// not cancelled ok
					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this._current_playlist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    this.broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					    this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
					return;
				} else {
					// The status is overwritten to CANCELLED_LOADING, replacing whatever
					// loadPlaylist left behind.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
			} else if (EXPAND_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = null;
				String playlistId = null;
				// Expansion starts from the playlist stored by an earlier load or expand. Without
				// one, the request ends at once with ERROR_EXPANDING.
				sourcePlaylist = this._current_playlist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// Each resource id falls back to 0 when its extra is absent.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this test. In that case savePlaylist rejects it
				// later and reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder takes the source id and title, then copies the remaining
						// metadata. Tracks come from four string arrays, read by position.
						this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							this.expander.description = sourcePlaylist.description;
							this.expander.date = sourcePlaylist.date;
							this.expander.author = sourcePlaylist.author;
							this.expander.version = sourcePlaylist.version;
							playlist = this.expander.addTracks(files, 
									titles, 
									descriptions, 
									trackTypes).build();
						}
					}
				}
				// Cancellation is checked only after build() returns, so a cancelled expansion
				// discards its result rather than publishing it.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							this._current_playlist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    this.broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, and savePlaylist
						// then moves the status through SAVING to SAVED or ERROR_SAVING. The final
						// stored status is therefore not EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
						return;
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist a load or expand last stored. If none exists,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Radio132125_PlaylistManager._current_playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// this is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intents reach onHandleIntent one at a time, so a cancel would otherwise wait until the
		// running load or expand finished. Catching it here lets it mark the running work
		// cancelled right away. The intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
