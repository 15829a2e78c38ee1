/*
 * Shows a list of radio tracks, lets the user play them through a bound AudioService, and mirrors
 * the service's playback state in on-screen controls. onCreate either builds the Playlist directly
 * from array resources or asks Radio132121_PlaylistManager to load or expand it. The manager's
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * hands it to the service through syncPlaylistWithService and refreshes the RecyclerView adapter.
 * onStart binds the service and registers the receivers, and onStop releases both and saves. The
 * fields playlist and audioService, together with the auto-play flags, are shared by the
 * connection callback, the receivers and the click handlers, so any of them may run first.
 */
package com.fenvetor.virginia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio132121 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  private static boolean enabled = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it with "material".
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
   * no_track string to decide whether a stop blanks the title.
   */
  private String statusText;
  /**
   * Background color received in onToolbarSwatchReady and painted onto the music_controls layout.
   */
  private int toolbarColor;

  /**
   * Background pass that reconciles the cache service's per-URL records with the files on disk and
   * with the audio service's playback state. It returns a Boolean telling onPostExecute whether
   * any record changed. Every read goes through the enclosing activity's fields, from the
   * background thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio132121 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Nothing is reconciled without both a playlist and a bound cache service; the result then
      // stays false and no redraw happens.
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With an audio service the pass also syncs play states. active is true only when the
        // service holds this same playlist, and AudioItem.empty() stands in as the current item
        // otherwise.
        if (activity.audioService != null) {
          boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked on every iteration, so the cancel(true) issued in onStop ends a
          // long pass between items.
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String url = audioItem.uri;
            boolean isCurrent = audioItem.matches(currentItem);
            if (activity.cacheService.isInCache(url)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(url);
              // A pinned entry keeps its flag only while caching is enabled and its file is still
              // on disk; otherwise setFlag clears it.
              if (cacheItem.pinned) {
                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                  activity.cacheService.setFlag(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                  activity.cacheService.setFlag(url, true);
                } else {
                  activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Queued items are auto-downloaded only when they are downloadable and not live
              // streams. An entry still marked PLAYING or STREAMING is set to STOPPED unless it is
              // the service's current item on this playlist.
              CacheItem.CacheState state = cacheItem.state;
              if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  activity.cacheService.startDownload(audioItem.uri);
                }
              } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && (!active || !isCurrent)) {
                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's cache state follows the service: STREAMING or PLAYING while
            // playing, PAUSED while paused. A stopped service leaves the state as it is.
            if (active && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String url = audioItem.uri;
            if (!activity.cacheService.isInCache(url)) {
              continue;
            }
            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
            if (cacheItem.pinned) {
              if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                continue;
              }
              activity.cacheService.setFlag(url, false);
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                activity.cacheService.setFlag(url, true);
              } else {
                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
              }
            }
            changed = true;
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.cacheService;
      }
      // AsyncTask is used raw here, so the flag travels as a boxed Object and is unboxed in
      // onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Guards run in order: a cancelled task, a pass with no changes, or a missing list or
      // adapter all skip the redraw.
      if (isCancelled())
        return;
      if (!((Boolean) result).booleanValue())
        return;
      if (activity.recyclerView == null)
        return;
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter == null)
        return;
      adapter.notifyDataSetChanged();
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Turns the audio service's local broadcasts into UI updates, but only while this activity's
   * playlist is the one the service holds.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlaylistActive() == false) {
        // Process broadcasts ONLY if we are interested in the playlist
        //   in this activity
        return;
      }

      if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateExtra);

        switch (playbackState) {
          // Preparing shows the service's now-playing text, switches to the pause button and
          // resets the seek bar and clock to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);

            // The blink runnable may have left the clock INVISIBLE, so stopping the timer is
            // followed by forcing it visible.
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayButtons(true);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // While paused, the play button returns and the clock starts blinking.
          case Paused:
            updatePlayButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            // onStop nulls seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayButtons(false);
            if (blinkTimer != null) {
              if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // A title other than the no_track text is blanked on stop; the no_track text is left
            // in place.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        // Rows show per-track playback state, so every state change redraws the whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, which shows as "0:00".
          int seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          int seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track string. A non-empty text that arrives
        // while the service is stopped is blanked, unless the title already shows no_track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
        // A service error replaces the track title; an error without a message is ignored.
        String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives the results of the LOAD, EXPAND and SAVE requests sent to Radio132121_PlaylistManager
   * and updates the playlist, the list view and the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, so the comparison is with the previous playlist.
        // The service is switched only if it had no playlist or was already on this one.
        boolean updateAudioService = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
            updateAudioService = true;
          }
        }

        // Repeat is reset to OFF on every load; shuffle comes from getShuffleMode, which reads the
        // saved preference first.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands back the playlist through its static current-playlist slot, not
        // through the broadcast intent.
        Playlist loadedPlaylist = Radio132121_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // playlist was assigned just above, so inside syncPlaylistWithService the field and the
          // argument are the same object.
          syncPlaylistWithService(playlist);

          updatePlaylistView();
          savePlaylist();

          if (updateAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Once the service has the playlist, the clock and buttons are refreshed, and a paused
          // service on this playlist restarts the blink.
          refreshPlaybackUi();
          if ((audioService != null) && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No existing playlist was loaded.  Create a new one by expanding a list
        //   of track files and track metadata from arrays resources.
        expandPlaylist();
      } else if ("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as PLAYLIST_LOADED, except there is no savePlaylist call, because
        // expandPlaylist already asks the manager to save after expanding.
        boolean updateAudioService = false;
        if (audioService != null) {
          if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
            updateAudioService = true;
          }
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Radio132121_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          updatePlaylistView();

          if (updateAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs whether or not a playlist came back, so the refresh spinner started by
        // expandPlaylist is cleared.
        stopRefreshIndicator();
      } else if ("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING needs UI work, namely stopping the spinner. PlaylistStatus.valueOf
        // throws for a name that is not one of its constants.
        String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's two result actions; both are accepted and
   * neither changes the UI.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reference to a running cache reconciliation, cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info text. It is reset to 0 for each new lookup, saved in
   * instance state and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by fillTrackInfo or restored from instance state; a null or
   * empty one hides its section in dialog 2.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Context menu group 6 sets it and onPrepareDialog for dialog
   * 3 consumes it. It is saved as "GettingTrackInfo" so the lookup state survives recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info lookup. Cancelling the progress dialog, onDestroy and completion through
   * showTrackInfo or resetTrackInfo clear it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared in isNewBadHtml. A live stream whose URL equals it skips the stream lookup and
   * shows empty Shoutcast info. volatile makes writes from other threads visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources must be expanded by the manager. It selects load or build in
   * onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Armed on a fresh launch that did not come from the notification. It plays track 0 once both
   * the playlist and the service are ready, then clears.
   */
  private boolean autoPlayPending;
  private boolean isRetainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * applies it.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; saved so the dialog state survives recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate resolves the app name resource, which the share fallback text uses.
   */
  int appNameId = -1;
  /**
   * The pending sound request and row index stay set across the permission prompt and the system
   * settings screen. -1 means nothing is pending, and every outcome path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast is created and reused, so a new message replaces the text of the one already
   * showing.
   */
  private Toast toast = null;
  /**
   * Starting values for the control tint; applyToolbarColors replaces them.
   */
  private int themeColor = -536870913;
  private int toolbarTint = -536870913;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * bindRequested is set when bindService is called and audioServiceBound once the connection
   * arrives. onStop unbinds if either is set, so a bind still in flight is also released.
   */
  private boolean audioServiceBound = false;
  private boolean bindRequested = false;

  /**
   * Private flags set only here. The ringtone, notification and alarm entries stay hidden while
   * these are false, and share entries appear while shareAllowed and shareMenuVisible hold.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on every blink tick, so the clock alternates between visible and invisible.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity, so posting to it runs work on the UI thread; lookup results use it
   * to open and close dialogs.
   */
  private final Handler handler = new Handler();

  private AudioService audioService;
  /**
   * When the service connects, the activity syncs it with the local playlist and carries out any
   * auto-play that was waiting for the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes through the binder's reference and may be null, so later steps test
      // audioService before using it.
      audioService = (AudioService) binder.serviceRef.get();
      audioServiceBound = true;

      refreshPlaybackUi();

      if (audioService != null) {
        boolean active = isPlaylistActive();
        if (active) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }

      // An empty service playlist takes ours. If the service already holds this playlist, its
      // instance is adopted here and in the adapter, so rows reflect the service's current index
      // and state.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;

          audioService.playerType = 3;
          audioService.setAutoStart(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        // Auto-play is allowed when the service is stopped, or paused on a different playlist. For
        // example, a service paused on this same playlist blocks it, and the paused track stays
        // loaded.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit AutoPlayTrack index takes precedence over generic auto-play of track 0. Both
        // are cleared after one attempt, whether or not playback started.
        if (autoPlayTrackIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is reset; the audioService reference is kept until onDestroy.
      audioServiceBound = false;
    }
  };

  private AudioCacheService cacheService;
  /**
   * On connection it selects "audio_cache.dat" as the active cache and then loads this screen's
   * "Radio132121_cache.dat".
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.loadIfNotMissing("Radio132121_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  private boolean cacheBound;

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Each tick toggles the clock's visibility. Pause starts the timer, and every stop path forces
   * the clock back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Row to play on a fresh launch, read from the "AutoPlayTrack" extra; -1 means none.
   * updatePlaylistView or onServiceConnected consumes it.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Polls the service position once a second. It reschedules itself only while the service is
   * playing, so the chain ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getPosition();
          // A position of -1 means the service has none; the clock then shows "0:00" instead of a
          // formatted time.
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          } else {
            seekBar.setProgress(seekPos);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            setCurrentTimeText(TimeFormatter.format(seekPos));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text. Example: title "Song", artist "Band", year "1999" and no album give
   * "Song (Band, 1999)"; if the item shares its URL, a space and the URL follow. With no title,
   * the URL alone is used. The result is formatted through listening_to, and is empty when the
   * item is null or has neither title nor URL.
   */
  private String buildListeningText(AudioItem item) {
    String listeningText = "";
    if (item != null) {
      String itemText = item.title;
      if ((itemText != null) && (itemText.length() > 0)) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artistText = item.artist;
        String albumText = item.album;
        String yearText = item.year;
        if ((artistText != null) && (artistText.length() > 0))
          hasArtist = true;
        if ((albumText != null) && (albumText.length() > 0))
          hasAlbum = true;
        if ((yearText != null) && (yearText.length() > 0))
          hasYear = true;
        // Parenthesised details keep the order artist, album, year. For example, album "Live" and
        // year "2001" with no artist give "Song (Live, 2001)".
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          itemText = itemText + " (";
          if (hasArtist) {
            itemText = itemText + artistText;
            if (hasAlbum)
              itemText = itemText + ", " + albumText;
            if (hasYear)
              itemText = itemText + ", " + yearText;
          } else if (hasAlbum) {
            itemText = itemText + albumText;
            if (hasYear)
              itemText = itemText + ", " + yearText;
          } else if (hasYear) {
            itemText = itemText + yearText;
          }
          itemText = itemText + ")";
        }
        if (item.hasShareableUri()) {
          if (itemText.length() > 0)
            itemText = itemText + " ";
          itemText = itemText + item.uri;
        }
        listeningText = itemText;
      } else {
        itemText = item.uri;
        if ((itemText != null) && (itemText.length() > 0)) {
          listeningText = item.uri;
        }
      }
    }
    return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
  }

  /**
   * Despite the name, it checks the WRITE_EXTERNAL_STORAGE runtime permission. When the permission
   * is granted it sets the sound right away; otherwise it asks, with a rationale dialog first if
   * the platform suggests one. k and m are the RingtoneManager type values for notification (2)
   * and alarm (4).
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    int k = 2;
    int m = 4;
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneIndex = trackIndex;
    // checkSelfPermission returns PERMISSION_GRANTED (0) only when the permission is held.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // -1 is BUTTON_POSITIVE, which drops through to the request. -2 (BUTTON_NEGATIVE) and
            // any other button clear the pending request.
            switch (which) {
              default:
                Radio132121.this.pendingRequestCode = -1;
                Radio132121.this.pendingRingtoneIndex = -1;
                return;
              case -2:
                Radio132121.this.pendingRequestCode = -1;
                Radio132121.this.pendingRingtoneIndex = -1;
                return;
              case -1:
            }
            // The stored pendingRequestCode goes with the request, so onRequestPermissionsResult
            // sees 1, 2 or 3 and knows which sound type to set.
            ActivityCompat.requestPermissions(Radio132121.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                Radio132121.this.pendingRequestCode);
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Radio132121.this.pendingRequestCode = -1;
            Radio132121.this.pendingRingtoneIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            clickListener, cancelListener);
        return;
      }
      // Without a rationale the request goes out directly; the pending fields stay set until
      // onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
          requestCode);
      return;
    }
    // With the permission held, request code 1 sets a ringtone (type 1), 2 a notification sound
    // (type 2) and 3 an alarm (type 4).
    switch (requestCode) {
      case 1:
        setAsSound(trackIndex, 1);
        break;

      case 2:
        setAsSound(trackIndex, k);
        break;

      case 3:
        setAsSound(trackIndex, m);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingRingtoneIndex = -1;
  }

  /**
   * Asks the user to allow writing system settings. OK opens the system screen for this package
   * with request code 50, and onActivityResult resumes from there. Cancel or back clears the
   * pending request.
   */
  private void showWriteSettingsRequest(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingRingtoneIndex = trackIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.fenvetor.virginia"));
            Radio132121.this.startActivityForResult(intent, 50);
            return;
          case -2:
          default:
            Radio132121.this.pendingRequestCode = -1;
            Radio132121.this.pendingRingtoneIndex = -1;
            return;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Radio132121.this.pendingRequestCode = -1;
        Radio132121.this.pendingRingtoneIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        clickListener, cancelListener);
  }

  /**
   * Sends LOAD to the playlist manager service with the playlist file name and a maximum age. The
   * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132121.PlaylistManager.action.LOAD", null, this,
        Radio132121_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132121_playlist.json");
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Sets shuffle on both the local playlist and the service's playlist, which may be separate
   * objects, then stores it under "PLAYLIST_MODE". getShuffleMode reads that key first. commit
   * writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The service copy is changed through setRepeatMode rather than by setting a field. The mode is
   * stored under "REPEAT_MODE" and confirmed with a toast when a message is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Clears the lookup state at once, then posts the dialog work to the handler: it removes the
   * progress dialog 3, fills the fields, scrolls to the top and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // A reference comparison, so only the exact instance returned by ShoutcastInfo.empty() counts
    // as no info. With info, a title "Radio X" and song "Hit" become "Radio X", a blank line, then
    // "Hit".
    if ((info != null) && (info != ShoutcastInfo.empty())) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = (info.getSongTitle().length() > 0)
          ? item.title + newline + newline + info.getSongTitle() : item.title;
      shoutcastText = getString(info.status != 0
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline) + newline
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
          + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are blanked, so those sections stay hidden in dialog 2 for every
    // lookup that goes through here.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The track info helpers' hooks: resetTrackInfo ends the lookup, updateTrackInfoViews starts the
   * dialog at the top and prepareTrackInfoDialog has nothing to do, since onPrepareDialog fills
   * the views.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
  }

  /**
   * One click listener serves both buttons and tells them apart by the which value (-1 OK, -2
   * cancel). Back or an outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Play and pause are mutually exclusive. Pause shows only when playing is true and this playlist
   * is the service's, so playback on another playlist still shows play.
   */
  private void updatePlayButtons(boolean playing) {
    boolean active = (playing) && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (active) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (active) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Each check short-circuits, so a null or empty name or an unbound cache service returns false
   * without touching the file system.
   */
  boolean isCachedFilePresent(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null URL never counts as new, so onPrepareDialog falls back to empty stream info for it.
   */
  private boolean isNewBadHtml(String url) {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  /**
   * Hands newPlaylist to the service. If the service holds a playlist with different contents, it
   * first carries over the service's selected track, and it returns early when that playlist is a
   * different one.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A different playlist on the service is left alone: the method returns before
          // setPlaylist.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keep the track the service is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the service's current item.
          // Otherwise the item is found again in the new list by identity and then by URI. For
          // example, a track at index 4 that moved to 5 is reselected at 5.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state, so rows keep showing playing or
        // paused after a reload.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored; the single Toast is created lazily and reused.
   */
  private void showToast(String message) {
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * A color of -1 derives the text color from the toolbar theme; if no theme is found, themeColor
   * keeps its earlier value. The result tints the play, pause and stop icons through SRC_IN and
   * colors the title and clock.
   */
  private void applyToolbarColors(int color) {
    // If a color wasn't specified, try to get its automatic toolbar color
    //   from a toolbar theme.
    if (color == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        int themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        themeColor = color = themeTextColor;
      }
    } else {
      themeColor = color;
    }

    toolbarTint = themeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      // toolbarTint starts as the theme color and is replaced by the theme's tint when a toolbar
      // theme exists.
      toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), themeColor);
    }

    ImageView iconView = (ImageView) findViewById(R.id.play);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    iconView = (ImageView) findViewById(R.id.pause);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    iconView = (ImageView) findViewById(R.id.stop);
    if (iconView != null) {
      iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setAsSound(int trackIndex, int soundType) {
    // The external storage state must be "mounted" (Environment.MEDIA_MOUNTED). Toast duration 1
    // is LENGTH_LONG.
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), 1).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        // Live streams cannot become sounds. A ringtone (type 1) also needs a phone radio, while
        // notification and alarm sounds do not.
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
          if (hasTelephony() || (soundType != 1)) {
            // SetRingtoneService does the work from the item, the playlist's asset folder and the
            // type; its result comes back as a broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          } else {
            // Device doesn't have telephony unit
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Selects the row in the local playlist, hands the playlist to the service and sends a play
   * intent with the index. If the service is not bound yet, the same intent is used to bind (flag
   * 1 is BIND_AUTO_CREATE), and the UI refresh waits for onServiceConnected.
   */
  private void playTrack(int position) {
    AudioItem item = null;

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      // The adapter is asked for the item at the same position; without an item or a service
      // nothing is sent.
      item = (AudioItem) adapter.getItem(position);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached view makes refreshPlaybackUi set the title again, because it writes
      // the now-playing text only while trackTitleView is null.
      trackTitleView = null;
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, 1);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * The text is stored before the view is looked up, so it is saved in instance state even when
   * the view is not inflated yet.
   */
  private void setTrackTitle(String status) {
    statusText = status;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(status);
    }
  }

  /**
   * Maps RingtoneManager types to labels for error toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case android.media.RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case android.media.RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case android.media.RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Puts an empty shell playlist with the shared folder, id and modes into the manager's static
   * slot, then sends EXPAND with the array resource ids so the manager fills and saves it. The
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132121.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(),
                               Radio132121_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio132121/radio_playlist_516165_504518_132121";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;

    // The class name is also the id used by the direct build in onCreate, so both paths produce
    // the same id.
    builder.id = getClass().getName();

    Radio132121_PlaylistManager.setCurrentPlaylist(builder.build());

    // Here, we'll put resource IDs in the intent so the playlist files can be
    //   expanded by the manager
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio132121_track_files);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio132121_track_titles);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio132121_track_descriptions);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio132121_track_types);

    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132121_playlist.json");
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshIndicator();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
   * the saved "listIndex" row and runs the same auto-play rules as onServiceConnected.
   */
  private void updatePlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio132121));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int pos = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }

    // Without a service the auto-play flags stay armed, and onServiceConnected acts on them later.
    if ((playlist != null) && (audioService != null)) {
      // Start playback only when the service is stopped, or paused on another playlist
      if (autoPlayTrackIndex >= 0) {
        boolean serviceIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        // Nothing pending: return before clearing anything.
        if (!autoPlayPending) {
          return;
        }
        boolean serviceIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Modes live in the "com.fenvetor.virginia.AudioActivity" preferences file (mode 0 is
   * MODE_PRIVATE), which any code using the same name shares.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.fenvetor.virginia.AudioActivity", 0);
  }

  /**
   * Precedence: the saved preference, then the local playlist, then the service, then SEQUENTIAL.
   * A stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      String savedMode = preferences.getString("PLAYLIST_MODE", null);
      if (savedMode != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Remembers the first fully visible row, or 0 when no row is fully visible (-1), plus the
   * playlist's state and current index. updatePlaylistView scrolls back to the stored row.
   */
  private void savePlaybackState() {

    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Acts only when the service is bound and on this playlist. It sets the clock, restarts the
   * once-a-second updater while playing and picks the play or pause button.
   */
  private void refreshPlaybackUi() {
    if ((audioService != null) && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPos = audioService.getPosition();
        setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Removing before posting keeps at most one updater chain started from this point.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  @Override
  public final void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu group id carries the action and the item id carries the row position;
    // onContextItemSelected reads both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
    // and 4 share.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone entries also require telephony, the same rule setAsSound applies.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio132121_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
   * pending request resumes at the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRingtoneIndex != -1)) {
          requestWriteSettingsPermission(pendingRequestCode, pendingRingtoneIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Play gives the service this playlist and starts the playlist's current index, or 0 when
      // there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
          intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        return;
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return;
      } else if (id == R.id.prev) {
        // When the service holds this playlist it changes track itself; otherwise only the local
        // selection moves and the list is redrawn.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return;
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
        // resolves.
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
        // is no playlist.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no row, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // Groups 1 to 3 start the sound flow. With settings writable it goes straight to the storage
      // permission step; otherwise the write-settings dialog comes first. A disallowed type is
      // consumed silently.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestWriteSettingsPermission(1, itemId);
          } else {
            showWriteSettingsRequest(1, itemId);
          }
        }
        return true;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestWriteSettingsPermission(2, itemId);
          } else {
            showWriteSettingsRequest(2, itemId);
          }
        }
        return true;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestWriteSettingsPermission(3, itemId);
          } else {
            showWriteSettingsRequest(3, itemId);
          }
        }
        return true;

      case 4: {
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String listeningText = buildListeningText(audioItem);
              // If the item yields no text, the share falls back to "listening to" with the app
              // name.
              String shareText = (listeningText.length() == 0)
                  ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : listeningText;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        return true;
      }

      // Stores the item and shows progress dialog 3; onPrepareDialog then starts the matching
      // lookup.
      case 6: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }

      // Download-then-play. A PendingIntent that plays this row with the playlist id, the manager
      // prefix and the title, plus a nested one that reloads the playlist file, goes to the cache
      // service, or to a DOWNLOAD intent with AUTOPLAY true when the service is not bound.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own code from RequestCodes.next(), since PendingIntents
            // with equal intents and codes would be matched as one.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                Radio132121_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
            }
            Intent loadIntent = Radio132121_PlaylistManager.buildLoadIntent(this, "Radio132121_playlist.json");
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
        }
        return true;
      }

      // Download only. The bound cache service is used if present; otherwise a DOWNLOAD intent
      // with AUTOPLAY false goes to AudioCacheService.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      }

      // Cancelling needs a bound cache service; without one the selection is consumed and nothing
      // happens.
      case 13: {
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;
      }

      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop apply only to the row that is current on the service's copy of this
      // playlist; any other row is ignored.
      case 16:
        if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        return true;

      case 17:
        if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        return true;

      // Resets the saved progress of the row to 0. If that row is the service's current track, the
      // service is reset too. The list is redrawn only if something was reset.
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.reset();
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      }

      // Removes the row's cached file, through the bound service or through a DELETE intent when
      // it is not bound.
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio132121_activity_title);

    // The controls stub is inflated with radio_controls. NO_ID lets the inflated layout keep its
    // own id, and a failed inflate hides the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameResId(this);
    }

    // Restores the track info dialog, its lookup, title and menu flags. A pending lookup also
    // counts as track info requested, which changes the playlist load age below.
    boolean trackInfoRequested = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoRequested = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null) {
      // Read only on a fresh launch, so recreation after rotation does not replay the track.
      autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play is armed only on a fresh launch that did not come from the notification. The
    // AutoPlayTrack index applies on any fresh launch.
    if ((savedInstanceState == null) && !fromNotification) {
      autoPlayPending = true;
    }

    // While the manager is still loading, no second request is sent. Expandability is computed on
    // a fresh start only, because otherwise it was restored, and the spinner resumes if expansion
    // is under way.
    if (Radio132121_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio132121_track_types,
            R.array.Radio132121_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio132121_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio132121_track_types,
          R.array.Radio132121_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 86400000 ms, one day. It is 0 when the track info dialog is showing
        // or its lookup is pending.
        loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L);
      } else {
        // A playlist needing no expansion is built synchronously from the four array resources,
        // then shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio132121/radio_playlist_516165_504518_132121";
        builder = builder.addTracks(this, R.array.Radio132121_track_files,
            R.array.Radio132121_track_titles, R.array.Radio132121_track_descriptions,
            R.array.Radio132121_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.id = getClass().getName();
        playlist = builder.build();

        updatePlaylistView();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, contentLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks for theme-derived colors until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Dialog 2 is the track info sheet; its inflated view is kept for onPrepareDialog. OK or
      // cancel clears showingTrackInfo, so a closed dialog is not restored after recreation.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();

        return dialog;

      // Dialog 3 is the indeterminate lookup progress. Cancelling it cancels the task and removes
      // the dialog, so the next showDialog(3) builds a new one and onPrepareDialog runs again.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(Radio132121.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the action bar with its icon when shareMenuVisible is true and
    // removed otherwise.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed is shown now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, contentLayout);
  }

  @Override
  protected void onDestroy() {
    // The running lookup is cancelled and the service reference dropped; the binding itself was
    // released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (id) {
      case R.id.share:
        // Share currently playing (or paused) URL
        String trackName = "";
        String listeningText = "";

        // With a track on the service, the share text uses its now-playing text, unless that is
        // the no_track string, plus the current item's URI when it is shareable. Otherwise the
        // local current item is described through buildListeningText.
        if ((audioService != null) && audioService.hasTrack()) {
          trackName = audioService.getNowPlayingText();
          if ((trackName != null) && (trackName.length() > 0) &&
              !trackName.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, trackName);
          }

          AudioItem shareItem = audioService.getCurrentItem();
          if (shareItem != null) {
            if (shareItem.hasShareableUri()) {
              if (listeningText.length() > 0) {
                listeningText = listeningText + " ";
              }
              listeningText = listeningText + shareItem.uri;
            }
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            listeningText = buildListeningText(playlist.getCurrentItem());
          }
        }
        String listeningToText = listeningText;
        if (listeningToText.length() == 0) {
          listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

        startActivity(sendIntent);
        handled = true;
        break;

      case R.id.refresh:
        // Refresh track list
        savePlaybackState();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // The shuffle items leave handled false, so the base class is also consulted after the mode
      // changes.
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      default:
        break;
    }
    if (handled == false) {
      if (super.onOptionsItemSelected(item) == true) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Scroll position and playback state are stored on every pause.
    savePlaybackState();

    isRetainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section (artist, album, year, Shoutcast, description) shows its heading,
    // divider and text only when its string is non-empty.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.
                  findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the text is laid out, restoring the saved
                // offset.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the lookup for the pending item. A live stream uses StreamInfoTask, or
      // immediate empty info when its URL equals lastBadHtml. An asset uses AssetInfoTask, and
      // anything else uses RemoteInfoTask.
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewBadHtml(audioItem.uri)) {
            pendingTrackItem = audioItem;
            StreamInfoTask.DownloadListener streamCallback = new Radio132121ResultListener(this, audioItem);

            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackItem = audioItem;
        TrackInfoCallback trackCallback = new Radio132121TrackInfoCallback(this, audioItem);

        if (audioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
          trackInfoTask = assetInfoTask;

          try {
            String audioFile = audioItem.uri;

            String dir = (playlist != null) ? playlist.folder
                : "Radio132121/radio_playlist_516165_504518_132121";
            // The asset path joins folder and file. For example, folder "F" and uri "a.mp3" give
            // "F/a.mp3", and an empty or null folder gives "a.mp3" alone.
            String assetPath = ((dir != null) && !"".equals(dir)) ? dir + "/" + audioFile : audioFile;
            assetInfoTask.execute(new AssetFileDescriptor[]{
                getAssets().openFd(assetPath)
            });
          } catch (IOException e) {
            e.printStackTrace();

            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              this.handler.post(new Radio132121TrackInfoRunnable(this, audioItem));
            }
          }
          return;
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackCallback);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{audioItem.uri});
        return;
      }
      // No pending item, for example after the lookup was cancelled, posts the error runnable.
      if (handler != null) {
        this.handler.post(new Radio132121ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the remembered row when the
   * first result is PERMISSION_GRANTED (0). Any other code goes to the base class, and the pending
   * request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setAsSound(pendingRingtoneIndex, 1);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setAsSound(pendingRingtoneIndex, 2);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0)) {
          setAsSound(pendingRingtoneIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingRingtoneIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    PlaylistStatus playlistStatus;

    // Only expandable playlists reload on restart: EXPANDED triggers a new expansion, SAVED a load
    // with one-day maximum age, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.resume();

      playlistStatus = Radio132121_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    isRetainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys must match those read in onCreate. The dialog scroll is captured live only while
    // the track info dialog is showing.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);
    // bindRequested keeps a second bind from starting while the first connection is still pending.
    if (audioServiceBound == false) {
      if (bindRequested == false) {
        bindRequested = true;

        Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this,
            AudioService.class);
        intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
        bindService(intent, audioConnection, 1);
      }
    }
    // Each receiver is registered with LocalBroadcastManager only while its field is null, so
    // repeated starts do not stack registrations; onStop unregisters and nulls them.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
          "com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.fenvetor.virginia.Radio132121.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Does nothing until the service has connected; onServiceConnected repeats it.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving one.
    if (playlistExpandable) {
      if (Radio132121_PlaylistManager.isSaving(this) == false) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound || bindRequested) {
      unbindService(audioConnection);
      audioServiceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Blinking and progress updates stop while the screen is away; the next start resumes them.
    blinkTimer.stop();
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // Cached views are dropped and their setters look them up again; the spinner is stopped
    // because the menu may be rebuilt.
    trackTitleView = null;
    seekBar = null;

    stopRefreshIndicator();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no background color was extracted; the controls keep their current background and
    // only the text color is applied.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True only when both the service and the local playlist exist and the service holds this same
   * playlist.
   */
  private boolean isPlaylistActive() {
    if ((audioService != null) && (playlist != null)) {
      return playlist.isSameAs(audioService.getPlaylist());
    }
    return false;
  }

  /**
   * WRITE_SETTINGS became a user-granted setting in API 23; earlier versions always allow it.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132121.PlaylistManager.action.SAVE", null, this,
        Radio132121_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132121_playlist.json");

    // The playlist is placed in the manager's static slot before the SAVE intent is started,
    // because the manager reads it from there.
    Radio132121_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private boolean hasTelephony() {
    boolean hasTelephony = false;

    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = true;
      }
    } else {
      hasTelephony = true;
    }
    return hasTelephony;
  }

  /**
   * Before the options menu exists, the request is kept in progressPending and applied by
   * onCreateOptionsMenu.
   */
  private void startRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears any pending request too, so a rebuilt menu does not restart the spinner.
   */
  private void stopRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressPending = false;
  }
}
