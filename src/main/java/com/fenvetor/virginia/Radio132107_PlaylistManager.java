/*
 * Runs playlist work as a queued background service: LOAD reads a saved playlist and accepts it
 * only if it is fresh enough, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so the static
 * helpers can read progress from any Context. Each outcome goes out as a local broadcast whose
 * action starts with getActionPrefix(). The static currentPlaylist passes results between runs:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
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

public class Radio132107_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile; nothing clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Used for both loading and saving; the latest one created is the one that CANCEL and
	 * onDestroy flag.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors; no synchronization guards it.
	 */
	private static Playlist currentPlaylist = null;

	public Radio132107_PlaylistManager() {
		super("Radio132107_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent aimed at this service; its max age of 0 turns off the freshness check
	 * in loadPlaylist, so any file that reads without error is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
			Radio132107_PlaylistManager.getActionPrefix() + "action.LOAD", 
			null, 
			context, 
			Radio132107_PlaylistManager.class
		);
		
		intent.putExtra(
			"com.fenvetor.virginia.PlaylistManager.extra.FILENAME", 
			fileName
		);
		
		intent.putExtra(
			"com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			0L
		);
		
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the file is missing, unreadable, cancelled, failed or too
	 * old, and each of these cases leaves its own status. A max age of 0 or less accepts any age.
	 * Age is the start time minus loader.timestamp: with the 24-hour default of 86,400,000 ms, a
	 * file stamped 90,000,000 ms earlier is STALE, and a stamp later than the start time gives a
	 * negative delta, which is STALE too.
	 */
	private Playlist loadPlaylist(String fileName, long maxDeltaMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load sets no status here; the caller sees the cancellation and
				// reports CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long timeDelta = (currentTime - loader.timestamp);
					if (
						(maxDeltaMillisecs <= 0L) || (
							(timeDelta >= 0L) && (timeDelta <= maxDeltaMillisecs)
						)
					) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else setStatus(PlaylistStatus.STALE);	
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch(FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;		
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any Context without the service
	 * instance, and gives UNKNOWN when nothing is stored. The stored string must be a
	 * PlaylistStatus name for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper source) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = source.getSharedPreferences("com.fenvetor.virginia.Radio132107.PlaylistManager", MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) 
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	public static String getActionPrefix() {
		return "com.fenvetor.virginia.Radio132107.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Radio132107_PlaylistManager.currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return Radio132107_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last recorded step, which
	 * remains until the next setStatus call, even after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper source) {
		PlaylistStatus status = readStatus(source);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper source) {
		return readStatus(source) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper source) {
		PlaylistStatus status = readStatus(source);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an ERROR broadcast.
	 * Otherwise it writes through a new loader that wraps the playlist and broadcasts
	 * PLAYLIST_SAVED with the file name, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(
						getActionPrefix() + "broadcast.PLAYLIST_SAVED"
					);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.fenvetor.virginia.PlaylistManager.extra.FILENAME", 
						fileName
					);
					broadcastManager.sendBroadcast(broadcast);							
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field first and then commits the name synchronously, so readStatus in any
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPrefs = getSharedPreferences("com.fenvetor.virginia.Radio132107.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name, so callers must set the failure status first; the
	 * file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String expandedFileId) {		
		Intent broadcast = new Intent();
		broadcast.setAction(
			getActionPrefix() + "broadcast.ERROR"
		);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.fenvetor.virginia.PlaylistManager.extra.STATUS", 
			status.name()
		);
		if (!(fileName == null))
			broadcast.putExtra(
				"com.fenvetor.virginia.PlaylistManager.extra.FILENAME", 
				fileName
			);
		if (!(expandedFileId == null))
			broadcast.putExtra(
				"com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
				expandedFileId
			);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent and its helpers goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched; in any other state a running or pending
		// loader is marked CANCELLED, and a pending or running expander is cancelled whatever the
		// status.
		if (!(
			status == PlaylistStatus.SAVING
		)) {
			if (
				(loader != null) && 
				(loader.isRunning() || loader.isPending())
			) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (
			(expander != null) && 
			(expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		super.onDestroy();
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();			
		
			if (
				(Radio132107_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)
			) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = null;
				
				fileName = intent.getStringExtra(
					"com.fenvetor.virginia.PlaylistManager.extra.FILENAME"
				);
				// Intents not built by createLoadIntent may omit this extra, and they then get a
				// 24-hour limit.
				long maxDeltaMillisecs = intent.getLongExtra(
					"com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 60L * 60L * 1000L // 24 hours
				);
				
				if (
					(!(fileName == null)) && 
					(!("".equals(fileName)))
				) {
					Playlist playlist = loadPlaylist(fileName, maxDeltaMillisecs);
					// Cancellation is checked after loading and wins over any result, even a
					// loaded playlist; the expander test covers an expander left from an earlier
					// EXPAND in this instance.
					if ((cancelled) || (
						(!(loader == null)) && loader.isCancelled()
					) || (
						(!(expander == null)) && expander.isCancelled()
					)) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (!(playlist == null)) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_LOADED"
								);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Published before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Radio132107_PlaylistManager.currentPlaylist = playlist;
								
								broadcast.putExtra(
									"com.fenvetor.virginia.PlaylistManager.extra.FILENAME", 
									fileName
								);
								broadcast.putExtra(
									"com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id
								);
								broadcastManager.sendBroadcast(broadcast);							
							}						
						} else {
							// The status sent here gives the reason set by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								"com.fenvetor.virginia.PlaylistManager.extra.STATUS", 
								status.name()
							);
							broadcast.putExtra(
								"com.fenvetor.virginia.PlaylistManager.extra.FILENAME", 
								fileName
							);
							broadcastManager.sendBroadcast(broadcast);
							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else 
				if (
					(Radio132107_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)
				) {
					setStatus(PlaylistStatus.EXPANDING);

					Playlist result = null;
					// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none,
					// it ends in ERROR_EXPANDING with no file name or id.
					Playlist source = Radio132107_PlaylistManager.currentPlaylist;
					String sourceFileName = null;
					
					if (
						(source != null)						
					) {
						sourceFileName = source.id;
						// Each resource id defaults to 0 when the extra is absent; the four arrays
						// are passed together to addTracks.
						int fileResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
							0
						);
						
						int titlesResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
							0
						);

						int descrsResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);

						int typeResId = intent.getIntExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
						);
						
						String saveFileName = intent.getStringExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.FILENAME"
						);
						// A missing file name is null, which passes this test; savePlaylist then
						// rejects it with ERROR_SAVING.
						boolean saveAfterExpanding = (
							(!"".equals(saveFileName)) && // File name for save has a non-empty value
							(
								intent.getBooleanExtra(
									"com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
								)
							)
						);
						
						// A CANCEL that arrived before this point ends the run before any
						// resources are read.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, source.id);
							return;
						} else if (source != null) {
							Resources resources = this.getResources();
							
							if (resources != null) {
								String[] files = null; 
								String[] titles = null; 
								String[] descriptions = null; 
								String[] types = null;
															
								// The builder is created from the source id and name and then
								// given its title, description, genre and artwork URL, so only the
								// track list comes from the resources.
								expander = new Playlist.PlaylistBuilder(
									source.id,
									source.name
								);
								
								if (expander != null) {
									files = resources.getStringArray(fileResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descrsResId);
									types = resources.getStringArray(typeResId);		
									
									expander.title = source.title;
									expander.description = source.description;
									expander.genre = source.genre;
									expander.artworkUrl = source.artworkUrl;
														
									result = expander
										.addTracks(
											files, 
											titles, 
											descriptions, 
											types
										)
										.build();
								}
							}
						}
		
						// A cancellation seen by the builder outranks a built result.
						if (
							(!(expander == null)) &&  
							expander.isCancelled()
						) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourceFileName);
						} else if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded result, which currentPlaylist
							// also becomes.
							AudioService.onPlaylistExpanded(result);
							
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
								);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before the broadcast, so receivers and a later SAVE see
								// the expanded playlist.
								Radio132107_PlaylistManager.currentPlaylist = result;
								
								broadcast.putExtra(
									"com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID",
									result.id
								);
				
								broadcastManager.sendBroadcast(broadcast);
							}												
									
							// Saving runs after EXPANDED is broadcast, so a save failure arrives
							// as a later ERROR broadcast with ERROR_SAVING.
							if (saveAfterExpanding) 
								savePlaylist(result, saveFileName); 

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else 
					if (
						(Radio132107_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)
					) {
						// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist
						// reports ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						
						String fileName = intent.getStringExtra(
							"com.fenvetor.virginia.PlaylistManager.extra.FILENAME"
						);
						
						savePlaylist(
							Radio132107_PlaylistManager.currentPlaylist,
							fileName
						);
						
					} else 
						if (
							(Radio132107_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)
						) {
							// Cancelling is handled in onStartCommand.
						}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it waits in the queue, so a
		// CANCEL reaches work already running in onHandleIntent.
		if (
			(intent != null) && (
				(Radio132107_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())
			)
		) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still handed to the superclass below, so it is queued like any
			// other.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
