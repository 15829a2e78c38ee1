/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks
 * the work by intent action: a load reads a file through loadPlaylist, an expand rebuilds the
 * static currentPlaylist from four string array resources and can then call savePlaylist, and a
 * save writes currentPlaylist to a file. Every step records a PlaylistStatus through setStatus,
 * both in a field and in shared preferences, so other components can query it with readStatus and
 * the isX helpers. Cancel requests are caught in onStartCommand on the main thread, so they take
 * effect while the worker is still busy. Expand and save need currentPlaylist to be set first, by
 * a successful load or by setCurrentPlaylist.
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

/***
 * An {@link IntentService} subclass for handling playlist management.
 */
public class Radio132132_PlaylistManager extends IntentService {

  /**
   * Action strings built from this prefix are returned by getActionPrefix, so receivers can match
   * them; extras use the separate, shorter EXTRA_PREFIX below.
   */
  private static final String INTENT_ACTION_PREFIX
      = "com.fenvetor.virginia.Radio132132.PlaylistManager.";

  private static final String EXTRA_PREFIX
      = "com.fenvetor.virginia.PlaylistManager.";

  /**
   * Handled in onStartCommand before the intent is queued, not by the worker.
   */
  private static final String ACTION_CANCEL
      = INTENT_ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_EXPAND
      = INTENT_ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_LOAD
      = INTENT_ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_SAVE
      = INTENT_ACTION_PREFIX + "action.SAVE";

  /**
   * Parameter for a filename to load.
   */
  private static final String EXTRA_FILENAME
      = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * Parameter for how old a file can be in order to load it.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS
      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Resource ids of the string arrays read during an expand; each defaults to 0 when the extra is
   * missing.
   */
  private static final String EXTRA_FILES_RES_ID
          = EXTRA_PREFIX + "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID
          = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID
          = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID
          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID
      = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Name of the PlaylistStatus constant, sent with error and not-loaded broadcasts so receivers
   * can tell the cause.
   */
  private static final String EXTRA_STATUS
      = EXTRA_PREFIX + "extra.STATUS";

  private static final String ACTION_PLAYLIST_LOADED
          = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String ACTION_PLAYLIST_NOT_LOADED
          = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Parameter indicating whether a playlist that has expanded should be saved immediately to a file.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING
      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_PLAYLIST_EXPANDED
      = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast when a playlist has been saved.
   */
  private static final String ACTION_PLAYLIST_SAVED
      = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String ACTION_ERROR
      = INTENT_ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Preferences file holding the status under the key "STATUS".
   */
  private static final String PLAYLIST_MANAGER_PREF_NAME
      = "com.fenvetor.virginia.Radio132132.PlaylistManager";

  /**
   * Set in onCreate, so the broadcast helpers rely on onCreate having run.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand sets it on the main thread while the worker thread reads it;
   * it is never reset once set.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives one service instance and is shared by the load, expand and save
   * actions.
   */
  private static Playlist currentPlaylist;

  /**
   * Used by both load and save; onDestroy and onStartCommand mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder expander;

  /**
   * In-memory copy of the persisted status; broadcastError reads it, so setStatus must run before
   * each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /***
   * Creates an instance.
   */
  public Radio132132_PlaylistManager() {
    // The name given to the worker thread.
    super("Radio132132_PlaylistManager");
  }

  /***
   * Creates an {@link Intent} for loading a playlist.
   * @param context           The {@link Context} in which to create the intent.
   * @param documentsFilename The filename of the document from which to load
   *                          the playlist.
   * @return  The requested {@link Intent} object.
   */
  static Intent createLoadIntent(Context context, String documentsFilename) {
    Intent intent =
        new Intent(ACTION_LOAD, null, context, Radio132132_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, documentsFilename);
    // A max age of 0 turns the age check off, overriding the one-day default that onHandleIntent
    // uses when this extra is missing.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }  // end createLoadIntent

  /***
   * Loads a playlist.
   * @param documentsFilename The name of the file from which to load the
   *                          playlist.
   * @param maxAgeMillis      How old the file is allowed to be in order to load
   *                          it; zero or less allows any age.
   * @return  The loaded playlist, or {@code null} if none was loaded (for
   *          example, because the file isn't there or is too old, or
   *          couldn't be loaded).
   */
  private Playlist loadPlaylist(String documentsFilename, long maxAgeMillis) {
    // A new loader per call; the field is replaced so onDestroy and onStartCommand can cancel this
    // load.
    loader = new Playlist.PlaylistLoader();

    if(loader == null) return null;
    try {
      // Taken before loading, so load time does not count toward the age.
      long loadTimeMillis = System.currentTimeMillis();
      loader.load(this, documentsFilename);
      // A cancelled load returns null without a status; onHandleIntent then sees the cancelled
      // loader and reports CANCELLED_LOADING.
      if (loader.isCancelled()) return null;
      if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before loadTimeMillis, the
      // age exceeds the limit and STALE results; a negative age, a timestamp later than now, is
      // also STALE.
      long documentAgeMillis = loadTimeMillis - loader.timestamp;
      if (maxAgeMillis > 0L) {
        if (documentAgeMillis < 0L || documentAgeMillis > maxAgeMillis) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      Playlist playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService gets the playlist before the LOADED broadcast is sent.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }  // end loadPlaylist

  /***
   * Retrieves the current playlist load status.
   *
   * @param context The {@link ContextWrapper} whose preferences hold the status.
   * @return  One of the members of {@link PlaylistStatus}.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
    // the stored text is not a constant name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }  // end readStatus

  public static  String getActionPrefix()
  {
    return  INTENT_ACTION_PREFIX;
  }


  /**
   * Supplies the playlist that later expand and save intents act on, without loading a file.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;

  }

  /**
   * On null playlist or null or empty name, sets ERROR_SAVING and broadcasts an error; on success,
   * sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an IOException falls through to
   * the same error path.
   */
  private void savePlaylist(Playlist playlist, String documentsFilename) {
    if ((playlist == null) || (documentsFilename == null)
        || "".equals(documentsFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(documentsFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the load loader; onDestroy skips cancelling it while status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try {
      loader.save(this, documentsFilename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, documentsFilename);
      broadcastManager.sendBroadcast(intent);
			// Skips the error reporting below, which only a thrown IOException reaches.
			return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(documentsFilename, null);
  }  // end savePlaylist

  /***
   * Updates the current playlist load status.
   *
   * @param status  The new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME,
        Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor prefsEditor = prefs.edit();
    if (prefsEditor == null) return;
    prefsEditor.putString("STATUS", status.name());
    // commit writes at once, so a readStatus call right after sees the new value.
    prefsEditor.commit();
  }  // end setStatus

  /**
   * Filename and playlist id are added only when non-null; the status extra is always present.
   */
  private void broadcastError(String documentsFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (documentsFilename != null) {
      intent.putExtra(EXTRA_FILENAME, documentsFilename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }  // end broadcastError

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }  // end isExpanding

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
   * expand.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }  // end isLoading

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }  // end isSaving

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }  // end onCreate

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled so the file write can finish; the expander is cancelled
    // in any state.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if ((loader.isPending()) || (loader.isRunning())) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if ((expander.isPending()) || (expander.isRunning())) expander.cancel();
    }
    super.onDestroy();
  }  // end onDestroy

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {   // load a playlist
        setStatus(PlaylistStatus.LOADING);
        final String documentsFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        // The default applies only when the extra is absent; createLoadIntent always sets 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);   // 1 day (24 hours) by default
        if ((documentsFilename == null) || ("".equals(documentsFilename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(documentsFilename, null);
          return;
        }
        Playlist playlist = loadPlaylist(documentsFilename, maxAgeMillis);
        // Checked before the null test, so a cancelled load is reported as CANCELLED_LOADING
        // rather than as not loaded.
        if ((cancelled)
            || ((loader != null) && loader.isCancelled())
            || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(documentsFilename, null);
          return;
        }
        if (playlist == null) {   // load has failed
          Intent output = new Intent();
          output.setAction(ACTION_PLAYLIST_NOT_LOADED);
          output.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
          output.putExtra(EXTRA_STATUS, status.name());
          output.putExtra(EXTRA_FILENAME, documentsFilename);
          broadcastManager.sendBroadcast(output);
          return;
        }
        if (playlist != null) {
          Intent output = new Intent();
          output.setAction(ACTION_PLAYLIST_LOADED);
          output.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist changes only on a successful load.
          currentPlaylist = playlist;
          output.putExtra(EXTRA_FILENAME, documentsFilename);
          output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(output);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist unexpandedPlaylist = Radio132132_PlaylistManager.currentPlaylist;
        // Expanding needs a playlist already in place from a load or setCurrentPlaylist.
        if (unexpandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
          return;
        }
        Playlist playlist = null;
        String playlistID = unexpandedPlaylist.id;
        // All four ids should be supplied, because getStringArray throws
        // Resources.NotFoundException for an id that does not exist.
        int resID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String documentsFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        // Saves only when the flag is true and the filename is not empty; a null filename with the
        // flag set reaches savePlaylist, which reports ERROR_SAVING.
        boolean saveAfterRestore =
            ("".equals(documentsFilename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        // Cancellation is checked once here before building; later cancels are seen through the
        // expander.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                unexpandedPlaylist.title);
            if (expander != null) {
              String[] paths = resources.getStringArray(resID);
              String[] titles = resources.getStringArray(titlesResID);
              String[] descs = resources.getStringArray(descsResID);
              String[] types = resources.getStringArray(typesResID);
              // Carries the unexpanded playlist's metadata over to the rebuilt one.
              expander.creator = unexpandedPlaylist.creator;
              expander.info = unexpandedPlaylist.info;
              expander.annotation = unexpandedPlaylist.annotation;
              expander.image = unexpandedPlaylist.image;
              playlist =
                  expander.addTracks(paths, titles, descs, types).build();
            }   // end if (expander != null)
          }   // end if (resources != null)
        }   // end if (cancelled)
        // A cancel during building wins over a built playlist, which is then discarded.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, playlistID);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent output = new Intent();
            output.setAction(ACTION_PLAYLIST_EXPANDED);
            output.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the unexpanded one for later saves and expands.
            currentPlaylist = playlist;
            output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(output);
          }
          // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED.
          if (saveAfterRestore) {
            savePlaylist(playlist, documentsFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, playlistID);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the filename is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        final String documentsFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, documentsFilename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }   // end if (ACTION_CANCEL.equals(action))
    }   // end if (intent != null)
  }  // end onHandleIntent

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued; as cancelled stays true, later load and
    // expand intents in this instance report cancellation, while a queued save still runs.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }  // end onStartCommand

}  // end class Radio132132_PlaylistManager
