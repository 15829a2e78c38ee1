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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is kept in the status field and in SharedPreferences, so other components can read it through
 * readStatus without binding. Results go out as local broadcasts. A cancel request is handled in
 * onStartCommand, which can act while a queued job is still running.
 */
public class Radio132133_PlaylistManager extends IntentService {
    
    /**
     * Prefix used on the actions, broadcasts and preferences of this class
     */
    public static String getPrefix() {
        // Every action and broadcast name below is built from this string, so they all change
        // together if it changes. The extra names do not use it.
        return "com.fenvetor.virginia.Radio132133.PlaylistManager.";
    }

    // Actions supported by this class
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";
    
    // Default maximum age of a saved playlist, in milliseconds (24 hours)
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    // Name of SharedPreferences file used to store information for this class
    private static final String NAMED_PREFS =
            "com.fenvetor.virginia.Radio132133.PlaylistManager";
    
    // Keys in SharedPreferences for storing data on behalf of this class
    private static final String PREF_KEY_STATUS = "STATUS";

    // Extra data names supported by this class
    static final String EXTRA_FILENAME =
            "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
    
    // Intent used with LocalBroadcastManager when a playlist has been loaded
    static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    // Intent used with LocalBroadcastManager when a playlist was not loaded
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Intent used with LocalBroadcastManager when a playlist has been saved
    static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    // Intent used with LocalBroadcastManager when a playlist has been expanded
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Intent used with LocalBroadcastManager when an error has occurred with
    // a playlist
    static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";
    
    /**
     * Package-visible intent creator
     * @param context Application context
     * @return Intent Returns intent
     */
    static Intent createLoadIntent(
        Context context,
        String filename
    ) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio132133_PlaylistManager.class
            );
        intent.putExtra(
                EXTRA_FILENAME,
                filename
            );
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted. Leaving the extra out would instead apply DEFAULT_MAX_AGE_MILLISECS, which
        // is 24 * 60 * 60 * 1000 = 86,400,000 ms.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                (long)0
            );
        return intent;
    }
    
    /**
     * Returns the playlist most recently issued during LocalBroadcast
     * @return Returns the playlist or null if none
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so its value outlives each run of the service and can still be read
        // after onDestroy.
        return currentPlaylist;
    }
    
    /*
     * Playlist most recently loaded, expanded or set from outside.
     */
    private static Playlist currentPlaylist;

    /*
     * Keeps a reference to a playlist loader in case we need to do
     * anything with it, like cancel it.
     */
    private volatile PlaylistLoader playlistStore;
    
    /*
     * Keeps a reference to a playlist expander in case we need to do
     * anything with it, like cancel it.
     */
    private volatile PlaylistBuilder playlistExpander;
    
    /*
     * Flags an upcoming cancellation
     */
    private volatile boolean cancelled;
    
    /*
     * Status of the current playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An IntentService must always have a constructor that calls the
     * super constructor. The string supplied to the super constructor
     * is used to give a name to the IntentService's background thread.
     */
    public Radio132133_PlaylistManager() {
        super(Radio132133_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Checks if the playlist is expanding
     * @return Returns true if it is, false if not
     */
    static boolean isExpanding(ContextWrapper ctxtWrapper) {
        // This reads the persisted status, so it reflects the last setStatus call even when the
        // service is no longer running.
        return readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the playlist is loading or expanding
     * @return Returns true if it is, false if not
     */
    static boolean isLoading(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = readStatus(ctxtWrapper);
        // EXPANDING counts here as well as in isSaving, so a caller checking either one sees an
        // expansion in progress.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the playlist is saving or expanding
     * @return Returns true if it is, false if not
     */
    static boolean isSaving(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = readStatus(ctxtWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets the current playlist after an outside load has occurred
     * @param playlist Playlist that has been loaded
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next EXPAND or SAVE request works on.
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the current status of the loaded playlist from SharedPreferences
     * @return PlaylistStatus Returns the status of the playlist
     */
    static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
        SharedPreferences sharedPref;
        PlaylistStatus    status;

        // UNKNOWN is returned when no status has ever been written. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        status = PlaylistStatus.UNKNOWN;
        
        // Open shared preferences
        sharedPref = ctxtWrapper.getSharedPreferences(
                Radio132133_PlaylistManager.NAMED_PREFS,
                Context.MODE_PRIVATE
            );
        
        // If sharedPref is not null and it contains the status key...
        if (sharedPref != null &&
            sharedPref.contains(Radio132133_PlaylistManager.PREF_KEY_STATUS)) {
            // Read the playlist status
            status = PlaylistStatus.valueOf(sharedPref.getString(
                    Radio132133_PlaylistManager.PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()
                ));
        }
        
        return status;
    }
    
    @Override
    public void onCreate() {
        // onCreate runs before any intent is handled, so every handler can rely on
        // localBroadcastManager being set.
        super.onCreate();
        // Get local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while status is SAVING, so a save in progress is left to finish.
     * A load or an expansion still in progress is cancelled.
     */
    @Override
    public void onDestroy() {
        // If we're not saving and the playlist loader exists and needs to be
        // canceled...
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            // Flag the loader for cancellation
            playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        }
        
        // If playlist expander exists and needs to be canceled...
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Tell the expander to cancel itself
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            
            // Every path of a load ends in one broadcast. ERROR is sent for a missing filename or
            // a cancellation, PLAYLIST_LOADED on success, and PLAYLIST_NOT_LOADED otherwise.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                
                // Set status in preferences
                setStatus(PlaylistStatus.LOADING);

                final String filename;
                final long maxAge; 

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 24 hours. createLoadIntent always sends 0,
                // which disables the age check.
                maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        Radio132133_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
                    );

                // If filename retrieved is an empty string...
                if (filename == null || "".equals(filename)) {
                    // Set status in shared preferences
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error
                    broadcastError(
                            filename,
                            null
                        );
                } else {
                    // Try to load the playlist
                    playlist = loadPlaylist(
                            filename,
                            maxAge
                        );

                    // If we're cancelling...
                    if (cancelled ||
                        // OR the playlist loader was cancelled...
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        // OR the playlist expander was cancelled...
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Set status in preferences
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // Broadcast error
                        broadcastError(
                                filename,
                                null
                            );
                        
                    } else if (playlist != null) {
                        // If playlist was actually loaded...
                        if (playlist != null) {
                            // Broadcast that playlist has been loaded
                            Intent   broadcast;
                            
                            // Create intent
                            broadcast = new Intent();
                            
                            // Set action
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            
                            // Set category
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Save internally
                            currentPlaylist = playlist;

                            // Set filename as data
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            
                            // Store other data needed
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id
                                );
                            
                            // Broadcast the message
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // This branch is reached when loadPlaylist returned null. The status sent
                        // tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent   broadcast;

                        // Create intent
                        broadcast = new Intent();
                        
                        // Set action
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        
                        // Set category
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store status
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        
                        // Set filename as data
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        
                        // Broadcast the message
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                
                // If the action is to expand...
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands currentPlaylist using the four string-array resources named by the
                // extras. The result is ERROR_EXPANDING when there is no current playlist or the
                // expansion yields null, and CANCELLED_EXPANDING when cancelled. Otherwise it is
                // EXPANDED with a broadcast, followed by a save when one was requested.
                Playlist basePlaylist;
                String   basePlaylistId;
                Playlist playlist;
                int      contentResId;
                int      titlesResId;
                int      descrResId;
                int      typesResId;
                String   filename;
                // save is true only when the save extra is set and filename is not empty. A null
                // filename passes the empty check and is rejected later by savePlaylist with an
                // ERROR broadcast.
                boolean  save;
                
                // Set the status to expanding
                setStatus(PlaylistStatus.EXPANDING);
                
                // This takes a snapshot of the shared static field, so the rest of this handler
                // works on one playlist even if setCurrentPlaylist is called meanwhile.
                basePlaylist = currentPlaylist;
                
                // If there was no playlist saved...
                if (basePlaylist == null) {
                    // Set the status to error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast the error
                    broadcastError(
                            null,
                            null
                        );
                    // The handler returns before an expander is created, so the cancel checks
                    // further down do not apply.
                    return;
                }
                
                // Get the ID of the playlist to be expanded
                basePlaylistId = basePlaylist.id;
                
                // Get content map resource ID from the data sent in with
                // the intent
                contentResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                    );
                
                // Get titles map resource ID from the data sent in with
                // the intent
                titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                    );
                
                // Get descriptions map resource ID from the data sent in
                // with the intent
                descrResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                
                // Get track types map resource ID from the data sent in
                // with the intent
                typesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                
                // Get filename from data sent in with the intent
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save after expanding = !empty filename && save extra
                save = !"".equals(filename) &&
                       // Get save after expanding value. Default = false.
                       intent.getBooleanExtra(
                               EXTRA_SAVE_AFTER_EXPANDING,
                               false
                           );
                
                // No expanded playlist yet
                playlist = null;

                // If a cancellation was issued...
                if (cancelled) {
                    // Set the status to cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Broadcast the error
                    broadcastError(
                            null,
                            basePlaylist.id
                        );
                    return;
                    
                    // If playlist and resource access exists...
                } else if (basePlaylist != null) {
                    // Each resource ID extra defaults to 0, which is not a valid resource ID.
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    Resources   resources;

                    // Get resource access
                    resources = getResources();

                    // If resource access obtained...
                    if (resources != null) {
                        String[]        contentMap;
                        String[]        titlesMap;
                        String[]        descriptionsMap;
                        String[]        typesMap;

                        // Create expander
                        playlistExpander = new PlaylistBuilder(
                                basePlaylist.id,
                                basePlaylist.name
                            );

                        // If expander was created...
                        if (playlistExpander != null) {
                            // Get content from the arrays defined at calling
                            // time
                            contentMap = resources.getStringArray(contentResId);
                            titlesMap = resources.getStringArray(titlesResId);
                            descriptionsMap = resources.getStringArray(
                                    descrResId
                                );
                            typesMap = resources.getStringArray(typesResId);

                            // Pass account data of the base playlist to the
                            // expander
                            playlistExpander.userId = basePlaylist.userId;
                            playlistExpander.password = basePlaylist.password;
                            playlistExpander.secondaryUserId =
                                    basePlaylist.secondaryUserId;
                            playlistExpander.secondaryPassword =
                                    basePlaylist.secondaryPassword;
                            
                            // Expand the base playlist into a new one
                            playlist = playlistExpander.addTracks(
                                    contentMap,
                                    titlesMap,
                                    descriptionsMap,
                                    typesMap
                                ).build();
                        }
                    }
                }
                
                // If the playlist expander was cancelled...
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Set the status to cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    // Broadcast the error
                    broadcastError(
                            null,
                            basePlaylistId
                        );
                } else if (playlist != null) {
                    // Set the status to expanded
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the expanded playlist to the audio service
                    AudioService.onPlaylistExpanded(playlist);

                    // If playlist was actually loaded...
                    if (playlist != null) {
                        // Broadcast that playlist has been expanded
                        Intent   broadcast;
                        
                        // Create intent
                        broadcast = new Intent();
                        
                        // Set action
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        
                        // Set category
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save internally
                        currentPlaylist = playlist;

                        // Store playlist ID as data
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                            );

                        // Broadcast the message
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    
                    // If we are to save the extended playlist...
                    if (save) {
                        // Save the playlist
                        savePlaylist(
                                playlist,
                                filename
                            );
                    }
                } else {
                    // Set the status to error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast the error
                    broadcastError(
                            null,
                            basePlaylistId
                        );
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to saving
                setStatus(PlaylistStatus.SAVING);
                
                // Save the playlist that was last saved internally
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                    );
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do. Work is stopped during onStartCommand
            }
        }
    }
    
    /**
     * Loads the playlist from filesystem
     * @param filename Filename to load data from
     * @param maxAge Time that playlist is allowed to live, in milliseconds.
     *               Any older playlist will not be loaded
     * @return The loaded playlist, or null if an error occurred
     */
    private Playlist loadPlaylist(
        final String filename,
        final long maxAge
    ) {
        // On return, status is STALE, NOT_FOUND, ERROR_LOADING or FRESH. It is left unchanged when
        // the loader reports cancellation. Only a FRESH result is handed to
        // AudioService.
        Playlist   loadedPlaylist;
        
        // Initialize return
        loadedPlaylist = null;
        
        
        // Create a new loader
        playlistStore = new PlaylistLoader();
        
        // If playlist store was not created for some reason...
        if (playlistStore == null) {
            // Return no playlist
            return loadedPlaylist;
        }

        try {
            // now is taken before the file is read, so the time spent loading does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();

            // Load playlist data
            playlistStore.load(
                    this,
                    filename
                );
            
            // If loading was cancelled or failed...
            if (playlistStore.isCancelled() ||
                playlistStore.hasFailed()) {
                // A failed load is a loading error
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Return no playlist
                return loadedPlaylist;
            }

            // Example: a playlist saved 25 hours ago with maxAge 86,400,000 has age 90,000,000,
            // which is over the limit, so it is STALE. A negative age, meaning a saved time in the
            // future, is also STALE.
            long age = now - playlistStore.timestamp;

            // A maxAge of 0 or less skips the age check entirely.
            if (maxAge > 0 &&
                (age < 0 || age > maxAge)) {
                // Set status
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            // Build the actual playlist
            loadedPlaylist = playlistStore.getPlaylist(this);

            // Set status
            setStatus(PlaylistStatus.FRESH);
            
            // Pass the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            // Set status
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            // Set status
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Saves the playlist to filesystem
     * @param playlist Playlist
     * @param filename Filename to save the playlist to
     */
    private void savePlaylist(
        final Playlist playlist,
        final String filename
    ) {
        // Sends SAVED after a successful write, and ERROR for a null playlist, a null or empty
        // filename, or an IOException. It replaces playlistStore, so a later cancel or onDestroy
        // targets this saver.
        boolean    saved = false;
        
        // If the playlist to be stored is null or filename is null or empty...
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            // Set status
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            // Set status
            setStatus(PlaylistStatus.SAVING);
            
            // Create a new loader
            playlistStore = new PlaylistLoader(playlist);
            
            // If playlist store was not created for some reason...
            if (playlistStore == null) {
                return;
            }
            
            // Store the playlist data
            try {
                // Status is SAVING during the write, which keeps onDestroy from cancelling this
                // loader.
                playlistStore.save(
                        this,
                        filename);
                
                // Set status
                setStatus(PlaylistStatus.SAVED);

                // Saving was successful
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();

                // Set status
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        
        if (saved) {
            // Broadcast that playlist has been stored
            Intent   broadcast;

            // Create intent
            broadcast = new Intent();

            // Set action
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            
            // Set category
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Store filename
            broadcast.putExtra(EXTRA_FILENAME, filename);

            // Broadcast the message
            localBroadcastManager.sendBroadcast(broadcast);
        } else {
            // Broadcast error
            broadcastError(
                    filename,
                    null
                );
        }
    }
    
    /**
     * Updates the status of the playlist
     * @param newStatus Value of the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is set first, so broadcasts sent by this instance use the new value.
        // commit() writes synchronously on this worker thread and returns only after the disk
        // write.
        SharedPreferences sharedPrefs;
        SharedPreferences.Editor sharedPrefsEditor;
        
        // Save status internally
        status = newStatus;
        
        // Save current status in shared preferences 
        sharedPrefs = getSharedPreferences(
                NAMED_PREFS,
                Context.MODE_PRIVATE
            );
        
        // If shared preferences object was obtained...
        if (sharedPrefs != null) {
            // Create editor
            sharedPrefsEditor = sharedPrefs.edit();

            // If editor object was obtained...
            if (sharedPrefsEditor != null) {
                // Store status
                sharedPrefsEditor.putString(
                        PREF_KEY_STATUS,
                        status.name()
                    );

                // Commit changes to disk
                sharedPrefsEditor.commit();
            }
         }        
    }
    
    /**
     * Broadcasts an error together with the current status
     * @param filename Filename associated with the error
     * @param playlistId ID of the playlist associated with the error
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred
        Intent   message;

        // Create intent
        message = new Intent();

        // Set action
        message.setAction(BROADCAST_ERROR);
        
        // Set category
        message.addCategory(Intent.CATEGORY_DEFAULT);

        // Store status as extra data
        message.putExtra(EXTRA_STATUS, status.name());
        
        // If we're broadcasting an error for a filename...
        if (filename != null) {
            // Store filename name as extra data
            message.putExtra(EXTRA_FILENAME, filename);
        }
        
        // If we're broadcasting an error for a playlist expansion...
        if (playlistId != null) {
            // Store playlist ID as extra data
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        // Broadcast the message
        localBroadcastManager.sendBroadcast(message);
    }
    
    /**
     * This runs as each start request arrives, before the request is queued. A cancel handled here
     * therefore takes effect while onHandleIntent is still busy with an earlier request. stopSelf
     * then lets onDestroy cancel whatever remains, and the CANCEL intent still queued afterwards
     * does nothing.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // If an intent is actually passed in...
        if (intent != null) {
            // Once set, cancelled stays true for this service instance, so any later load or
            // expand in the same instance reports cancellation.
            String action = intent.getAction();
        
            // If the action of the intent is to cancel...
            if (ACTION_CANCEL.equals(action)) {
                // Set local flag
                cancelled = true;

                // If playlist loader exists...
                if (playlistStore != null) {
                    // Flag the loader for cancellation
                    playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
                }
                
                // If playlist expander exists...
                if (playlistExpander != null) {
                    // Tell the expander to cancel itself
                    playlistExpander.cancel();
                }
                
                // Cancel this service
                stopSelf();
            }
        }
        
        // Allow normal processing 
        return super.onStartCommand(
                intent,
                flags,
                startId
            );
    }
    
    /**
     * Local broadcast manager used to send status broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;
}
