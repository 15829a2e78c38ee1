/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, taking one
 * intent at a time and reporting each result as an app-local broadcast. Each step records its
 * progress in a PlaylistStatus that is kept in a field and also written to SharedPreferences, so
 * the static is/readStatus helpers can query it without a service instance. A static shared
 * playlist holds the latest loaded or expanded result, and expansion and saving operate on it.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread may be running.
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
 * Loads, expands, and saves playlists using a background thread.
 */
public class Radio132112_PlaylistManager extends IntentService {

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio132112_PlaylistManager() {
		super("Radio132112_PlaylistManager");
	}
	
	private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132112.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";	
	
	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.extra.";
	
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Name of the preferences file that stores the current status.
	private static final String PREFERENCES_NAME = "com.fenvetor.virginia.Radio132112.PlaylistManager";
	
	// Default maximum age of a loaded playlist.
	private static final long MAX_AGE_MILLISECS = 24L * 3600 * 1000;	// 1 day
	
	// The most recently loaded or expanded playlist.
	private static Playlist sharedPlaylist = null;
	
	// Sends local broadcasts with the results.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Used for loading and saving the playlist.
	private volatile Playlist.PlaylistLoader loader;
	
	// Used for expanding playlist.
	private volatile Playlist.PlaylistBuilder expander;
	
	// Used for signalling that the asynchronous task should be cancelled.
	private volatile boolean cancelRequested;	
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, so loads started through
	 * this intent never come back STALE.
	 */
	static Intent createLoadIntent (Context appContext, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, appContext, Radio132112_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}
	
	static public String getActionPrefix() {
		return Radio132112_PlaylistManager.ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Radio132112_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return Radio132112_PlaylistManager.sharedPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last step of any service instance; before any
	 * status is written it returns UNKNOWN.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save runs and also during expansion, since an expand intent may end with a
	 * save.
	 */
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Instance copy of the last status set, read by broadcasts and onDestroy; a new service
	 * instance starts at UNKNOWN even if the preferences hold another value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		SharedPreferences preferences;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		preferences = contextWrapper.getSharedPreferences(Radio132112_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is
				// not an enum constant name.
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The field is set before persisting, and commit writes synchronously, so the status can be
	 * read back as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = getSharedPreferences(Radio132112_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Results go through LocalBroadcastManager, so only receivers registered inside this app's
		// process get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
		// A running or pending load is marked cancelled unless the service is saving, so a save in
		// progress is not interrupted by shutdown.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
	    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }	
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent that
	 * started the service. When this method returns, IntentService stops the service, as
	 * appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, Radio132112_PlaylistManager.MAX_AGE_MILLISECS);
				Intent broadcastIntent;
				// Null or empty filename is reported through BROADCAST_ERROR with status
				// ERROR_LOADING instead of PLAYLIST_NOT_LOADED.
				if ((filename == null) || "".equals(filename)) {
					// Missing filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns, so a cancel wins even if a
					// playlist was read.
					if (cancelRequested ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null){
						if (playlist != null) {
							broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The shared playlist is replaced before sending, so a receiver
					    	// calling getSharedPlaylist sees the new one.
					    	Radio132112_PlaylistManager.sharedPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast not loaded response
				    	broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// This carries whatever loadPlaylist last set: STALE, NOT_FOUND,
				    	// or ERROR_LOADING.
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current shared playlist; when none exists the error
				// broadcast carries neither filename nor id.
				Playlist originalPlaylist = Radio132112_PlaylistManager.sharedPlaylist;
				if (originalPlaylist != null) {
					Playlist playlist = null;
					Playlist.PlaylistBuilder builder;
					String playlistId = originalPlaylist.id;
					// Missing resource-id extras default to 0, and getStringArray with an id that
					// does not exist throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename passes here, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					Intent broadcastIntent = null;
					// A cancel that arrived before building starts ends the intent with no
					// playlist built.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if ((originalPlaylist != null) && (getResources() != null)) {
						Resources resources = getResources();
						// The new builder gets the original id and title, and the description,
						// author, category and image URL are copied onto it, so only the track
						// list changes.
						builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// build is running.
						this.expander = builder;
						if (expander != null) {
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.imageUrl = originalPlaylist.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during building is detected only after build returns, and whatever
					// was built is then discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before the shared one is
							// replaced below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio132112_PlaylistManager.sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the EXPANDED broadcast, so a failed save sends
							// ERROR_SAVING after receivers were already told expansion succeeded.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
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
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist currently is; a null playlist or a null or
				// empty filename gives ERROR_SAVING.
				savePlaylist(Radio132112_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// reaches a load or expand already running on the worker thread.
    		if (ACTION_CANCEL.equals(action)) {
	    		cancelRequested = true;
	    		if (loader != null) {
	    	    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
				// stopSelf is called without a start id, which leads to onDestroy and its own
				// cancellation of pending work.
				this.stopSelf();
    		}
    	}
    	// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The broadcast carries the status field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null, with the status left at ERROR_LOADING, NOT_FOUND or
	 * STALE, or unchanged after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		this.loader = loader;
    	try {
    		if (loader != null) {
    			// The time is taken before loading, so age is measured from the moment the load
    			// began.
    			long now = System.currentTimeMillis();
        		loader.load(this, filename);
    			// Cancelled or failed loads return null; a failed load is marked ERROR_LOADING.
    			if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			if (!(loader.isCancelled() || loader.hasFailed())) {
    				// With the one-day default, a timestamp 25 hours old gives age 90,000,000 >
    				// 86,400,000 and the result is STALE; a timestamp in the future gives a
    				// negative age and is also STALE.
    				long age = now - loader.timestamp;
    				if (maxAgeMilliSecs <= 0) {
    	    			// Accept playlist regardless of its age
				        playlist = loader.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
    					// AudioService gets each accepted playlist here, before the LOADED
    					// broadcast is sent.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else {
        				// Only accept playlist if it is within the expiration date range
    					if ((age < 0) || (age > maxAgeMilliSecs)) {
        					setStatus(PlaylistStatus.STALE);
    					}
    		    		else {
					        playlist = loader.getPlaylist(this);
					        setStatus(PlaylistStatus.FRESH);
        					AudioService.onPlaylistLoaded(playlist);
    		    		}
    				}
    			}
    		}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND and not as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
	    	// The save loader replaces the field, so onDestroy sees it but skips cancelling it
	    	// while status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					// Pass through to catch error.
					e.printStackTrace();
				}
			}
		}
		// Reached both for rejected input and after an IOException, since only a successful save
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
