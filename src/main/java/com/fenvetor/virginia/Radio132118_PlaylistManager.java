/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Progress is tracked in a status value that is mirrored into private shared preferences, so other
 * components can query it through readStatus and the is* helpers. A load reads a named file,
 * rejects it as stale when it is older than a given age, and publishes it as the static current
 * playlist. An expand rebuilds that current playlist with tracks described by four string-array
 * resources and can then save it, while a save writes the current playlist to a file. Outcomes are
 * reported with local broadcasts, and cancel requests are intercepted in onStartCommand on the
 * main thread rather than waiting in the intent queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132118_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; the extras use EXTRA_PREFIX, which differs from this
	 * one, so senders should use these constants instead of building names by hand.
	 */
	private static final String PACKAGE_NAME = "com.fenvetor.virginia.Radio132118.PlaylistManager.";
	
	/**
	 * Private preferences file where setStatus stores the status name under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.fenvetor.virginia.Radio132118.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.fenvetor.virginia.PlaylistManager.";
	
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
    
    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    
    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
    
    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * Maximum playlist age in milliseconds; a value of zero or less turns off the staleness check
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // broadcasts
    
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";
    
    
    // broadcast extras
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // other extras

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; nothing in this class clears it, so later loads and expands handled
     * by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it,
     * while other components go through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the expand and save actions and callers of getCurrentPlaylist see the playlist
     * produced by an earlier intent, even across service instances.
     */
    private static Playlist currentPlaylist = null;
    

    public Radio132118_PlaylistManager() {
        super("Radio132118_PlaylistManager");
    }

    public static String getActionPrefix() {
    	return PACKAGE_NAME;
    }

    /**
     * Puts a max age of 0, so loads started this way skip the staleness check; an intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio132118_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null for stale, missing, failed or cancelled loads. Every case except cancellation
     * records its reason in status, and cancellation is detected by the caller through
     * loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxage) {
    	
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// A negative age, where the loader's timestamp is later than this one, also counts
        		// as stale. Example: maxage 3600000, with the file one hour and one second old,
        		// gives an age of 3601000, which is greater than maxage, so the result is STALE.
        		long timestamp = System.currentTimeMillis(); // timestamp taken just before loading the playlist
        		loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long age = timestamp - loader.timestamp;
                	if (maxage > 0 && (age < 0 || age > maxage)) {
                		setStatus(PlaylistStatus.STALE);
            			playlist = null;
            		} else {
                    	playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
            			// AudioService is told only about fresh playlists, never stale ones.
            			AudioService.onPlaylistLoaded(playlist);
                	}        	
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get its own NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * success broadcasts PLAYLIST_SAVED carrying only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

		} else {
			
			setStatus(PlaylistStatus.SAVING);

			// The save goes through the shared loader field; onDestroy checks for SAVING status so
			// that it does not flag this loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			
				return;
			}
			
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast intent to notify that we're done.
                Intent intent = new Intent();
        		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.putExtra(EXTRA_FILENAME, filename);
        		broadcaster.sendBroadcast(intent);
				
        	} catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus statii) {

		status = statii;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or id extras are left out, so receivers must check that an extra is present
	 * before using it.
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
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving too, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onHandleIntent and savePlaylist all send
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	} 

	@Override
	public void onDestroy() {
		// A save under way is left running; only a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isRunning() || loader.isPending())) {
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
    		if (ACTION_LOAD.equals(action)) {
    			
    			setStatus(PlaylistStatus.LOADING);
	
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// The default of 24 * 3600 * 1000 = 86,400,000 ms fits in an int before it is
	    		// widened to long.
	    		final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // default to 1 day
    			Playlist playlist;
    			
    			if (filename != null && !"".equals(filename)) {
	    			playlist = loadPlaylist(filename, maxage);
    			} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
    			}
    			
    			// The expander check means a cancel that hit an earlier expand also makes this
    			// load report CANCELLED_LOADING.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	
    			} else if (playlist != null) {
    				
    				if (playlist != null) {
    					
    		            // Broadcast intent to notify that we're done.
    					Intent resultsIntent = new Intent();
    					resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            
    					// Stored before the broadcast, so receivers that call getCurrentPlaylist
    					// get the new playlist.
    					currentPlaylist = playlist;
    		            
    		            resultsIntent.putExtra(EXTRA_FILENAME, filename);
    		            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			                		
    		            broadcaster.sendBroadcast(resultsIntent);
    				}
    				
	    			
				} else {
    				
    				// Broadcast intent to notify that we're done.
					Intent resultsIntent = new Intent();
					resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            
		            // Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
		            // ERROR_LOADING.
		            resultsIntent.putExtra(EXTRA_STATUS, status.name());
		            resultsIntent.putExtra(EXTRA_FILENAME, filename);
			                		
		            broadcaster.sendBroadcast(resultsIntent);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			
    			setStatus(PlaylistStatus.EXPANDING);
		    	
    			// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist in
    			// the middle of the build.
    			final Playlist drivePlaylist = currentPlaylist;
    			String playlistId = null;
    			
		    	if (drivePlaylist == null) {
    				
    			    setStatus(PlaylistStatus.ERROR_EXPANDING);
    			    broadcastError(null, null);
    			    
    			} else {
    			
    				playlistId = drivePlaylist.id;
    				
    				// Ids of the string array resources that describe the bundled tracks
			    	final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int typeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A missing filename gives null, and !"".equals(null) is true, so save then
	    			// rests on the flag alone, and savePlaylist reports ERROR_SAVING for the null
	    			// name.
	    			final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist playlist;
	    			
		    		if (cancelled) {
		    			
		    			playlist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			
		    			playlistId = drivePlaylist.id;
		    			broadcastError(null, playlistId);
		    			return;
		    			
		    		} else if (drivePlaylist != null) {
		    			
		    			// Get the application resources
			    		final Resources resources = getResources();
			    		if (resources != null) {
			    			
			    			// The rebuilt playlist keeps the current playlist's id and name.
			    			expander = new Playlist.PlaylistBuilder(drivePlaylist.id, drivePlaylist.name);
			    			if (expander != null) {
			    				
			    		    	// A missing resource extra defaults to id 0, and getStringArray
			    		    	// throws Resources.NotFoundException for it.
			    		    	final String[] fileNames = resources.getStringArray(fileArrayId);
			    		    	final String[] titles = resources.getStringArray(titleArrayId);
			    		    	final String[] descriptions = resources.getStringArray(descriptionArrayId);
			    		    	final String[] trackTypes = resources.getStringArray(typeArrayId);
				
						    	// copy the playlist's metadata to the builder
						    	expander.created = drivePlaylist.created;
						    	expander.version = drivePlaylist.version;
						    	expander.modified = drivePlaylist.modified;
						    	expander.author = drivePlaylist.author;
						    	playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
			    			} else {
			    		    			
				    			playlist = null;
			    			}
				    	} else {
				    		
		    		        playlist = null;
			    		}
			    	} else {
			    		
		    			playlist = null;
			    	}
		    		
		    		// Catches a cancel that arrived while the tracks were being added or the
		    		// playlist was being built.
		    		if (expander != null && expander.isCancelled()) {
		    			
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    				
		    			return;
					}
			    	
		            if (playlist != null) {
		            	
		            	setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	if (playlist != null) {
		    				
	    		            // Broadcast intent to notify that we're done.
	    					Intent resultsIntent = new Intent();
	    					resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            
	    					// The expanded playlist replaces the current one, so a later
	    					// ACTION_SAVE writes the expanded version.
	    					currentPlaylist = playlist;
	    		            
	    		            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		                		
	    		            broadcaster.sendBroadcast(resultsIntent);
	    				}
	    				
		            	// The save runs after the expanded broadcast, so status moves on from
		            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		            	if (save) {
		            		savePlaylist(playlist, saveFilename);
		            	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		    	}
    		} else if (ACTION_SAVE.equals(action)) {
    			
    			// savePlaylist sets SAVING again on success and replaces it with ERROR_SAVING on
    			// bad input.
    			setStatus(PlaylistStatus.SAVING);

    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand()
			}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
        		// Runs on the main thread, so it reaches work in progress immediately; stopSelf
        		// then leads to onDestroy, which also cancels the loader and builder.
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
    	
        // The superclass queues the intent, so even a cancel reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
