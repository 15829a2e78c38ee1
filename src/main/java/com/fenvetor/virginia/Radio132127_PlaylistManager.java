/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and keeps it only if it is fresh enough, EXPAND rebuilds the current playlist with
 * tracks from string-array resources and may then save it, and SAVE writes the current playlist to
 * a file. Results go out as local broadcasts carrying a filename, a playlist id or a status name.
 * The accepted playlist sits in a static field that other classes read and replace through the
 * static accessors, and AudioService is told of each loaded or expanded playlist. Each status
 * change is also committed to private shared preferences, so the static status queries can answer
 * from any component. CANCEL is caught in onStartCommand on the main thread and flags whichever
 * loader or builder is active.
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

public class Radio132127_PlaylistManager extends IntentService {

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.";
	/**
	 * Actions and broadcasts share the prefix from getActionPrefix(), so receivers that build
	 * their filters from that method match these strings.
	 */
	private static final String LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String SAVE = getActionPrefix() + "action.SAVE";
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure and cancellation; the status name in EXTRA_STATUS tells receivers
	 * which case occurred.
	 */
	private static final String BROADCAST_RESULTS = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Holds only the "STATUS" key, written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.fenvetor.virginia.Radio132127.PlaylistManager";
	
	/**
	 * Static so the accepted playlist outlives each service instance, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Once set by CANCEL it stays set for this instance, so each later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so the main thread sees the loader the worker is using; the same field also holds
	 * the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public static String getActionPrefix() {
		return "com.fenvetor.virginia." + "Radio132127.PlaylistManager.";
	}


	public Radio132127_PlaylistManager() {
		super("Radio132127_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled; every broadcast below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because queued intents run one after
			// another and a CANCEL queued behind a running LOAD would only be reached after that
			// load finished.
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id ends the service even with intents still queued,
				// and onDestroy then cancels whatever is pending or running.
				this.stopSelf();
			}
		}
		// The super call still queues the intent, CANCEL included, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// if loading or expanding then stop before destroy
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// load a playlist from filename
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that did load is
					// still dropped if CANCEL arrived meanwhile.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						// if we are cancelled, don't do any more work
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// notify that playlist is loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is the one loadPlaylist set, usually STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// don't have a filename, don't try to load this
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				// expand currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one snapshot even if
				// setCurrentPlaylist replaces it meanwhile.
				Playlist current = currentPlaylist;
				if (current != null) {
					String id = current.id;
					// Ids default to 0, and getStringArray throws Resources.NotFoundException for
					// an id it cannot resolve, so EXPAND callers need to supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which is not "", so with the flag set the save
					// still runs, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						// if we are cancelled, don't do any more work
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field rather than a local so CANCEL and onDestroy can
							// reach the builder while addTracks and build run.
							expander = new Playlist.PlaylistBuilder(current.id, current.url);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// Copies the current playlist's title, description, folder and
								// mode so the expanded playlist keeps them.
								expander.description = current.description;
								expander.title = current.title;
								expander.folder = current.folder;
								expander.mode = current.mode;
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The builder may have been cancelled during build, so this is checked before
					// the result is used.
					if ((expander != null) && expander.isCancelled()) {
						// if we are cancelled, don't do any more work
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						// notify that playlist is expanded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expanded;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so
						// receivers always see that broadcast before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						// else failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// save current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now; if none is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Returns a playlist only when the file loaded without failure or cancellation and passed the
	 * age check; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long t0 = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is the time between the start of this load and the timestamp the loader
					// read from the file.
					long age = t0 - loader.timestamp;
					// With maxAge 86400000 an age of 3600000 is accepted, while an age of 90000000
					// or a negative age (timestamp after t0) gives STALE; maxAge 0 or less accepts
					// any age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String savePlaylistFile) {
		if ((playlist != null) && (savePlaylistFile != null) && !"".equals(savePlaylistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, which is why onDestroy
			// leaves the loader alone while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, savePlaylistFile);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFile);
			        broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePlaylistFile, null);
				}
			}
		} else {
			// nothing to save or no file to save to
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFile, null);
		}
	}

	/**
	 * Reads the committed status from preferences, so any component can call it without a service
	 * instance; UNKNOWN if nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
	
	/**
	 * Updates the in-memory status first so broadcasts use it, then commits synchronously so
	 * readStatus in other components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}	
	}
	
	/**
	 * Every error broadcast carries the current status name; filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_RESULTS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Static accessors let other components read or replace the shared playlist that EXPAND and
	 * SAVE work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * True only while the last committed status is exactly EXPANDING; a finished state such as
	 * EXPANDED gives false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only for the two in-progress states; STALE, FRESH or any error gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
		       (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
		       (status == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * Sets the max age to 0, so a playlist loaded through this intent is accepted however old its
	 * file is.
	 */
	static Intent createLoadIntent(Context context, String Filename) {
		// create intent that starts IntentService that loads a playlist file
		Intent intent = new Intent(LOAD, null, context, 
				Radio132127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, Filename); 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}





}
