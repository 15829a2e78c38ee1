/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader. An
 * expand rebuilds the shared static playlist with extra tracks taken from string-array resources,
 * using PlaylistBuilder. A save writes the playlist back through PlaylistLoader. Each step records
 * a PlaylistStatus both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can be answered from a ContextWrapper without a service instance. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the service, loader and
 * builder so the worker can notice them.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenvetor.virginia.Playlist.PlaylistBuilder;
import com.fenvetor.virginia.Playlist.PlaylistLoader;
import com.fenvetor.virginia.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132123_PlaylistManager extends IntentService {
  /**
   * Every ACTION_ constant below begins with this prefix, including the broadcast actions. The
   * EXTRA_ keys use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.fenvetor.virginia.Radio132123.PlaylistManager.";
  private static final String ACTION_LOAD = "com.fenvetor.virginia.Radio132123.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.fenvetor.virginia.Radio132123.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.fenvetor.virginia.Radio132123.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.fenvetor.virginia.Radio132123.PlaylistManager.action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.fenvetor.virginia.Radio132123.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.fenvetor.virginia.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.fenvetor.virginia.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.virginia.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Names the preferences file that setStatus writes and readStoredStatus reads; both must use the
   * same name for the static status checks to see updates.
   */
  private static final String STATE_PREFS_NAME = "com.fenvetor.virginia.Radio132123.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so the playlist is shared across service instances. Successful loads and expands
   * replace it, and expand and save read it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * or change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistBuilder playlistExpander;
  /**
   * Only onStartCommand sets this, and nothing clears it, so it stays true for every later intent
   * this instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  public Radio132123_PlaylistManager() {
    super("Radio132123_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio132123_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the freshness check in loadPlaylist. An ACTION_LOAD intent without this
    // extra gets one day from onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or reported in error. For
   * cancelled loads the status is left as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Time is taken before the load, so age is measured from when the request started.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example with maxAge of one day (86400000): a timestamp two days old gives age
          // 172800000, which exceeds it and yields STALE. A timestamp in the future gives a
          // negative age, which is also STALE.
          long age = now - playlistLoader.timestamp;
          if (maxAge > 0) {	// Caller has requested max age check
            if (age < 0 || age > maxAge) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }   // continue processing file
          // FRESH is set only after getPlaylist returns, and AudioService is told before
          // onHandleIntent broadcasts the result.
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else if (playlistLoader.hasFailed()) {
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

  static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS_KEY)) {
      String statusName = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // setStatus only ever stores name(), so valueOf round-trips. Text that names no constant
      // would make valueOf throw IllegalArgumentException.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, null filename or empty filename skips the write and falls through to
    // ERROR_SAVING with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
        // Returning here keeps the error tail below from running after a successful save.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first, because broadcastError reads it. commit writes synchronously, so
   * other components see the new status once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers set it before broadcasting.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStoredStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
    // save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStoredStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be ready before any broadcast. onCreate runs before onHandleIntent and onStartCommand.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing is left alone so that a save is not cut off midway. Running or
    // pending loads are marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if ((playlistLoader.isRunning() || playlistLoader.isPending())) {
          playlistLoader.state = LoadState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Stored first, so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after the load returns, because cancellation can arrive from the main thread
          // at any point: the service flag, the loader's state, or a builder left from an earlier
          // expand. Any of them wins over a loaded playlist.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          if (playlist != null) {
            // broadcast intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // A null or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static playlist, used for every later read in this request.
        Playlist current = loadedPlaylist;
        if (current != null) {
          String playlistId = current.id;
          // Get the intent parameters
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string disables saving. A null filename with the flag set still calls
          // savePlaylist, which then reports ERROR_SAVING.
          boolean performSave = "".equals(filename) == false
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Execute the work
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // The rebuilt playlist keeps the current id, name, title, description, author and
              // date; only the tracks are new.
              playlistExpander = new PlaylistBuilder(current.id, current.name);
              if (playlistExpander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(typesResId);
                playlistExpander.title = current.title;
                playlistExpander.description = current.description;
                playlistExpander.author = current.author;
                playlistExpander.date = current.date;
                // The four arrays are passed together, so entries at the same index describe one
                // track.
                playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A builder cancelled during build turns the result into CANCELLED_EXPANDING even if a
          // playlist was produced.
          if (playlistExpander == null || !playlistExpander.isCancelled()) {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Called with the expanded playlist, before loadedPlaylist is replaced.
              AudioService.onPlaylistExpanded(playlist);
              // broadcast that the playlist has been expanded for local users
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only after AudioService has seen the expanded playlist, and before the
                // broadcast, so receivers reading getLoadedPlaylist get the new one.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
              // auto save on return?
              if (performSave) {
                // After this call the status moves from EXPANDED to SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist holds at this moment. If no playlist has been loaded
        // it is null, and savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread, so the worker can see cancellation while a request is
        // still in progress. onHandleIntent alone would only reach it after earlier intents
        // finish.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        this.stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
