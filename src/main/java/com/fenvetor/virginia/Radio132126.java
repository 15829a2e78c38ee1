/*
 * An Android screen that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with AudioCacheService handling downloads and Radio132126_PlaylistManager
 * loading, expanding and saving the playlist file. onCreate builds the playlist from resource
 * arrays or asks the manager for it. onStart binds the audio service and registers local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. In between, the receivers push
 * service state into the play and pause buttons, track title, time text and seek bar. The screen's
 * playlist is matched against the service's with isSameAs so that index and playback state agree,
 * and playback itself is only ever started by start-service intents that carry a track index.
 * Per-track context menu items start track-info lookups behind progress dialogs, ringtone setting
 * behind WRITE_SETTINGS and storage permission checks, sharing, and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio132126 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

  /**
   * Returned as the analytics activity type and lowercased by getEventName, so "Radio" gives
   * "radio_event".
   */
  protected static final String APP_NAME = "Radio";

  /**
   * Name of the shared preferences file that getAppPreferences opens; the shuffle and repeat modes
   * are kept there under "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  protected static final String PREFS_NAME = "com.fenvetor.virginia.AudioActivity";
  /**
   * These three keys go into the activity's own getPreferences file, not the PREFS_NAME file;
   * savePlaybackState writes all three, and refreshPlaylistView reads back only the list index to
   * restore the scroll position.
   */
  protected static final String PREF_LIST_INDEX = "listIndex";
  protected static final String PREF_PLAYER_STATE = "playbackState";
  protected static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: the info dialog shows a
   * finished lookup, the progress dialog stays up while the lookup task runs.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * ringtone request once settings may be written.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * These values serve both as permissionRequestType and as the runtime permission request code,
   * so onRequestPermissionsResult maps the returned code straight back to a ringtone, notification
   * or alarm sound type.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

  private static boolean enabled = true;

  /**
   * One shared checker for every instance, used by isParentReachable with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; it is null until the first bind completes,
   * so nearly every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by audioCacheConnection; while audioCacheService is null, the download, resume and delete
   * actions fall back to start-service intents sent to AudioCacheService.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Inflated in onCreateDialog and filled in each onPrepareDialog call for the info dialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog; it is saved in onSaveInstanceState, reset to 0 for each new
   * lookup, and applied by a posted scrollTo once the view has been laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by setTrackInfo, saved and restored across recreation, and
   * shown by onPrepareDialog, which hides each section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; it is saved as a parcelable so that a recreated activity
   * restarts the lookup, and is cleared once the lookup ends or is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * URL compared by isNewHtml: a live stream whose URL equals it gets empty shoutcast info at once
   * instead of a StreamInfoTask. It is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * When true the playlist comes from the manager's saved file, so onStop saves it and onRestart
   * reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; it is consumed at most
   * once, by onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
   * service.
   */
  private boolean autoPlayOnStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView audioList;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, present only when needRefreshAction was set at menu creation;
   * progressWhenReady remembers a spinner request made before the menu existed.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the info dialog is up; saved so a recreated activity reloads the playlist with max
   * age 0.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader metadataLoader;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Stays -1 until onCreate fills it from AppInfo; the share fallbacks pass it to
   * AppInfo.getAppName.
   */
  int defaultTitleRes = -1;
  /**
   * Both -1 when no permission request is pending; they hold the ringtone type and row index
   * across the confirm dialog, the settings screen and the permission result.
   */
  private int permissionRequestType = -1;
  private int permissionItemIndex = -1;
  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * One toast is reused by showToast, so a new message replaces the one on screen rather than
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Defaults only; applyToolbarTheme replaces both with theme or swatch colors.
   */
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  /**
   * bindRequested is set when bindService is called, so onStart does not bind twice before the
   * connection arrives; onStop unbinds if either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * The context menu offers the ringtone, notification and alarm items only while these flags are
   * true, and onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Visibility the next blink tick applies to the time text; it flips on every tick.
   */
  private boolean blinkOn = false;
  /**
   * Created when the activity is constructed, so posted runnables run on the UI thread's message
   * loop.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, or -1; it is read only on a fresh
   * launch and takes priority over autoPlayOnStart.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      // the service runs in our own process, so its binder gives direct access to it
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // With the service now known, title, time and buttons are brought up to date at once.
      refreshPlaybackUi();

      // A service that was already paused on this playlist gets its time text blinking again.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no tracks simply takes this screen's playlist, without starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else { // both playlists have files

          // For the same playlist the screen adopts the service's instance, so the current index
          // and playback state shown are the ones actually playing, and the adapter is switched to
          // it too.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Auto-play may start only if nothing is playing this playlist: the service is stopped, or
        // it is paused on a different playlist. A service paused on this same playlist is left
        // alone.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit track from the intent wins over start auto-play; both flags are cleared and
        // the method returns, so refreshPlaylistView does not play again.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }

        // Start auto-play always begins at row 0 and is consumed whether or not playback was
        // allowed.
        if (autoPlayOnStart) {
          if (canAutoPlay) {
            playTrackAt(0);
          }

          autoPlayOnStart = false;
        }
      }
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection audioCacheConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The cache service runs in this process, so its binder hands over the service object
      // directly.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The shared cache file is selected first, then this screen's own cache file is loaded.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio132126_cache.dat");
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The loader is dropped with the connection.
      metadataLoader = null;
    }
  };

  /**
   * Each tick toggles the time text, so the position of a paused track flashes; stopBlinking stops
   * the timer and leaves the text visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      // Ticks before the time view has been looked up change nothing.
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Reads the service position and writes it to the seek bar and time text, then reposts itself
   * every 1000 ms while the service plays; once it stops playing the chain ends, and onStop
   * removes any pending post.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getPosition();

          // A position of -1 means none is known, and the text shows "0:00".
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar only the time text is updated, and the repost goes through the time
          // view instead.
          int currentTime = audioService.getPosition();

          if (currentTime != -1) {
            setTimeText(TimeFormatter.format(currentTime));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeText.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text from an item. For example, title "Song" with artist "A" and year "1999"
   * gives "Song (A, 1999)". A link item gets " <url>" appended. With no title the URL alone is
   * used, and a null item gives an empty text. A non-empty text is wrapped in the listening_to
   * string; an empty text is returned as is.
   */
  private String describeItem(AudioItem item) {

    String text = "";

    if (item != null) {

      String title = item.title;

      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) { // append metadata in parentheses

          title += " ("; // open parenthesis

          // Artist leads, followed by album and year; without an artist the album leads, else the
          // year stands alone. For example, album "Live" with year "2001" and no artist gives
          // "Song (Live, 2001)".
          if (hasArtist) {
            title += artist;

            if (hasAlbum) {
              title += ", " + album;
            }

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")"; // close parenthesis
        }

        if (item.hasShareableUri()) { // show the URL after title+description

          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }

        text = title;
      } else { // show URL as title

        String url = item.uri;

        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    // The listening_to format string wraps the built text; an empty result stays empty so callers
    // can substitute the app name.
    return text.length() > 0 ? getString(com.fenvetor.virginia.R.string.listening_to, text) : "";
  }

  private void checkStoragePermissionThenSet(int type, final int itemIndex) {
    // Type and row are stored before anything else, because the dialog callbacks and
    // onRequestPermissionsResult only have these fields to go on.
    permissionRequestType = type;
    permissionItemIndex = itemIndex;
    int permissionResponse = ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // With storage permission already granted the service starts at once and nothing stays
    // pending.
    if (permissionResponse == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      switch (type) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
          startSetRingtoneService(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
          startSetRingtoneService(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
          startSetRingtoneService(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
          break;
      }

      permissionRequestType = -1;
      permissionItemIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

      // When the platform asks for a rationale, a confirm dialog explains first; OK requests the
      // permission using the stored type as request code, and Cancel, back or touching outside
      // clears the pending request.
      String messageText = getString(com.fenvetor.virginia.R.string.file_save_permission_request);

      showConfirmDialog(messageText, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(
                  Radio132126.this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestType = -1;
              permissionItemIndex = -1;
              break;
          }
        }
      },
          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestType = -1;
              permissionItemIndex = -1;
            }
          });
    } else {
      // Without a rationale the permission is requested directly, and the type comes back as the
      // request code.
      ActivityCompat.requestPermissions(
          this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON file with the given maximum age in
   * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter triggers expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {

    Intent loadIntent = new Intent(
        "com.fenvetor.virginia.Radio132126.PlaylistManager.action.LOAD", null,
        this, Radio132126_PlaylistManager.class);
    loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132126_playlist.json");
    loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // The lookup fields are cleared at once, while the dialog swap is posted so it runs on the UI
    // thread: the progress dialog is removed, the fields are filled and scrolled to the top, and
    // the info dialog is shown.
    trackInfoLoader = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          Radio132126.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /** Ends the lookup once its result shows: no task runs and no track waits. */
  void clearTrackInfo() {
    trackInfoLoader = null;
    pendingTrack = null;
  }

  /** New track info opens scrolled to the top. */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /** Nothing else is to be done before the track info dialog shows. */
  void prepareTrackInfoDialog() {
  }

  /**
   * Fills the trackInfo fields from an item and optional stream info; the result is shown by
   * onPrepareDialog when the info dialog is prepared.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String s;

    // The check against empty() compares identity, so only that exact instance means no stream
    // info.
    if (info != null && info != ShoutcastInfo.empty()) { // show shoutcast info
      String newLine = System.getProperty("line.separator");
      String title = info.getSongTitle();
      // A stream song title goes two line breaks under the item title, so station "Jazz" playing
      // "Blue" shows "Jazz", a blank line, then "Blue"; an empty song title leaves just "Jazz".
      trackInfoTitle = title.length() > 0 ? item.title + newLine + newLine + title : item.title;

      // A nonzero status reads as online; the listener, peak, maximum and bitrate lines follow,
      // each on its own line.
      s = getString(info.status != 0
          ? com.fenvetor.virginia.R.string.metadata_status_online
          : com.fenvetor.virginia.R.string.metadata_status_offline) + newLine;

      s += getString(com.fenvetor.virginia.R.string.metadata_current_listeners,
          info.currentListeners, info.uniqueListeners) + newLine;

      s += getString(com.fenvetor.virginia.R.string.metadata_peak_listeners,
          info.peakListeners) + newLine;

      s += getString(com.fenvetor.virginia.R.string.metadata_max_listeners,
          info.maxListeners) + newLine;

      s += getString(com.fenvetor.virginia.R.string.metadata_bitrate,
          info.bitrate);
    } else {
      trackInfoTitle = item.title;
      s = "";
    }

    trackInfoShoutcast = s;
    // Artist, album and year are always blank here, so onPrepareDialog hides those sections; only
    // the title, stream info and item description show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * One listener serves both buttons, told apart by the which argument, while the cancel listener
   * covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String text,
      DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {

    // Play state counts only when the service plays this screen's playlist, so a service busy with
    // another playlist shows the play button here.
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    // Buttons are looked up lazily and cached; exactly one of play and pause is visible once both
    // exist.
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(com.fenvetor.virginia.R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(com.fenvetor.virginia.R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFileAvailable(String fileName) {
    // False with no cache service or an empty name; otherwise the file must exist at the path the
    // cache service gives.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewHtml(String url) {
    // False for a null URL, so a URL-less live stream goes straight to empty stream info.
    return url != null && !url.equals(lastBadHtml);
  }

  private void requestWriteSettingsPermission(int type, final int itemIndex) {
    permissionRequestType = type;
    permissionItemIndex = itemIndex;

    // A confirm dialog leads to the system write-settings screen for this package;
    // onActivityResult then continues with the storage check, while Cancel, back or touching
    // outside clears the pending request.
    String messageText = getString(R.string.write_settings_permission_request);

    showConfirmDialog(messageText, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestType = -1;
                permissionItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionItemIndex = -1;
          }
        });
  }

  // copies the service's current track position into a freshly loaded playlist
  private void applyLoadedPlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // When the service holds the screen's own playlist instance nothing is remapped; otherwise
        // only a playlist with the same content as the loaded one has its position copied.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // The service's own index is trusted only if its item is the one actually playing;
          // otherwise the playing item is searched in the loaded list by item, then by URI, and -1
          // results when nothing is playing.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();

            if (current != null) {
              index = loadedPlaylist.indexOf(current);

              if (index == -1) {
                index = loadedPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1 or one past the end leaves the loaded playlist's position as it was.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }

        // The playback state is copied over even when the service holds the screen's own playlist
        // instance.
        loadedPlaylist.playbackState = audioService.getState();
      }

      // The service ends up with the loaded playlist unless it was playing an unrelated list,
      // which the early return leaves untouched.
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String s) {
    // Null or empty messages are ignored.
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  private void applyToolbarTheme(int textColor) {

    // The 0xffffffff passed from onCreate makes the toolbar theme's text color be used; when the
    // theme has no such style the previous text color stays. Any other value is taken as given.
    if (textColor == 0xffffffff) {
      int styleResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (styleResource != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResource));
        this.textColor = textColor;
      }
    } else {
      this.textColor = textColor;
    }

    // Accent defaults to the text color and is tinted by the toolbar theme when one exists.
    accentColor = this.textColor;

    int styleResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (styleResource != 0) {
      accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleResource), this.textColor);
    }

    // Play, pause and stop icons are tinted with the text color, and the title and time text take
    // the same color.
    ImageView imageView = (ImageView) findViewById(com.fenvetor.virginia.R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(com.fenvetor.virginia.R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(com.fenvetor.virginia.R.id.track_title);

    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    textView = (TextView) findViewById(com.fenvetor.virginia.R.id.time_current);

    if (textView != null) {
      textView.setTextColor(this.textColor);
    }

    imageView = (ImageView) findViewById(com.fenvetor.virginia.R.id.stop);

    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void startSetRingtoneService(int itemIndex, int type) {

    // Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and for a
    // ringtone a phone radio; each failure shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      if (playlist != null) {

        AudioItem selected = null;

        if (playlist.isValidIndex(itemIndex)) {
          selected = playlist.getItem(itemIndex);
        }

        if (selected != null) {

          if (selected.type.isLiveStream()) {
            Toast.makeText(Radio132126.this,
                getString(com.fenvetor.virginia.R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          // a device without phone hardware (like a tablet) has no ringtone to set,
          // so notification sounds and alarms are the only options

          if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio132126.this,
                com.fenvetor.virginia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // SetRingtoneService gets the item, the playlist folder and the ringtone type; its
          // result comes back as a local broadcast to SetRingtoneReceiver.
          Intent intent = new Intent(Radio132126.this, SetRingtoneService.class);
          intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", selected);
          intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio132126.this, getString(com.fenvetor.virginia.R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String s) {

    if (currentTimeText == null) {
      currentTimeText =
          (TextView) findViewById(com.fenvetor.virginia.R.id.time_current);
    }

    // The view is looked up lazily and cached until onStop; an absent view makes this a no-op.
    if (currentTimeText != null) {
      currentTimeText.setText(s);
    }
  }

  private void playTrackAt(int index) {

    if (playlist != null) {
      // The index is set on the playlist before the adapter lookup, and the item itself comes from
      // the adapter at the same row.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      // The service gets this playlist without auto start, and the play intent carries the row
      // index to play.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached title view makes refreshPlaybackUi fetch the new now-playing text,
      // because it only sets the title while that view is null.
      trackTitleText = null;

      if (serviceBound) {
        refreshPlaybackUi();
      } else {
        // If not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
        // the screen when the bind completes.
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  private void setTrackTitle(String s) {

    // The text is kept even when the view is missing, so it survives recreation and the Stopped
    // check can compare against it.
    statusText = s;

    if (trackTitleText == null) {
      trackTitleText =
          (TextView) findViewById(com.fenvetor.virginia.R.id.track_title);
    }

    if (trackTitleText != null) {
      trackTitleText.setText(s);
    }
  }

  private String getRingtoneTypeName(int type) {
    int resId = 0;

    switch (type) {
      case android.media.RingtoneManager.TYPE_RINGTONE:
        resId = com.fenvetor.virginia.R.string.ringtone;
        break;

      case android.media.RingtoneManager.TYPE_NOTIFICATION:
        resId = com.fenvetor.virginia.R.string.notification_sound;
        break;

      case android.media.RingtoneManager.TYPE_ALARM:
        resId = com.fenvetor.virginia.R.string.alarm_sound;
        break;

      default:
        // Only the three RingtoneManager types are named; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  private static String getEventName() {
    return APP_NAME.toLowerCase() + "_event";
  }

  private void expandPlaylist() {

    // Expansion builds the playlist from the resource arrays of files, titles, descriptions and
    // types. An empty playlist carrying only name, mode and id is handed to the manager first, and
    // the manager saves the result and broadcasts PLAYLIST_EXPANDED.
    Intent intent1 = new Intent(
        "com.fenvetor.virginia.Radio132126.PlaylistManager.action.EXPAND", null,
        getApplicationContext(),
        Radio132126_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio132126/radio_playlist_516165_504518_132126";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio132126_PlaylistManager.setCurrentPlaylist(builder.build());

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
        com.fenvetor.virginia.R.array.Radio132126_track_files);

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
        com.fenvetor.virginia.R.array.Radio132126_track_titles);

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.fenvetor.virginia.R.array.Radio132126_track_descriptions);

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.fenvetor.virginia.R.array.Radio132126_track_types);

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
        "Radio132126_playlist.json");

    intent1.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(intent1);

    // The refresh spinner shows until the expansion broadcast or its error hides it.
    updateRefreshMenu();
  }

  private void refreshPlaylistView() {

    // Before onCreate finds the list there is nothing to update.
    if (audioList == null) {
      return;
    }

    // The adapter is created once, with this activity as click and context menu listener; later
    // calls only swap its playlist.
    if (audioList.getAdapter() == null) {
      audioList.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, com.fenvetor.virginia.R.layout.audio_list_row_radio132126));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null) {
      // Scroll position is restored from the first fully visible row saved by savePlaybackState,
      // defaulting to row 0.
      int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {

      // if the audio is already playing this playlist, don't autoplay

      if (autoPlayTrack >= 0) {

        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // The same auto-play rule as in onServiceConnected: only a stopped service, or one paused
        // on a different playlist, is taken over.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // With neither flag set there is nothing to consume; without a service both flags wait for
        // onServiceConnected.
        return;
      }

      autoPlayOnStart = false;
    }
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getAppPreferences();
    // A saved mode wins, then the screen's playlist, then the service, else SEQUENTIAL. valueOf
    // throws for a stored name that is not a ShuffleMode constant.
    String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;

    if (savedMode != null) {
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    // The mode goes to both the screen's and the service's playlist and is committed to
    // preferences synchronously; the toast shows only for a non-empty message.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences preferences = getAppPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service, the playlist and the preferences all get the new mode; the toast shows only for
    // a non-empty message.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getAppPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void savePlaybackState() {

    if (layoutManager != null) {
      // The first fully visible row is saved, with -1 (no such row) stored as 0; the playlist's
      // state name and current index are added when there is a playlist.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, index);

          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when the service's playlist matches this screen's by isSameAs; most UI updates and
    // the receiver depend on this check.
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private void stopBlinking() {
    // Stopping also forces the time text visible, so a blink cut off mid-cycle does not leave it
    // hidden.
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Before Android M no special permission is needed to write system settings.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephony =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules out
    // ringtones.
    return telephony == null ||
        telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void updateRefreshMenu() {
    // Without the menu item yet, progressWhenReady stays true so onCreateOptionsMenu shows the
    // spinner once the menu exists.
    boolean wait = true;

    if (refreshMenuItem != null) {
      wait = false;
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    }

    progressWhenReady = wait;
  }

  private void resetProgress() {
    // Seek bar goes to 0 and the time text to "0:00"; the seek bar is looked up here because
    // onStop drops it.
    if (seekBar == null) {
      seekBar =
          (SeekBar) findViewById(com.fenvetor.virginia.R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setTimeText("0:00");
  }

  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressWhenReady = false;
  }

  private void refreshPlaybackUi() {

    // Nothing changes unless the service plays this screen's playlist.
    if (audioService != null && isPlayingCurrentPlaylist()) {

      if (audioService.hasTrack()) {
        // The title is set from the service only while the title view is not cached, which
        // playTrackAt and onStop force.
        if (trackTitleText == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentTimeInMs = audioService.getPosition();

        setTimeText(currentTimeInMs != -1
            ? TimeFormatter.format(currentTimeInMs) : "0:00");

        if (audioService.isPlaying() && currentTimeText != null) {
          // Removing before posting keeps a single updater chain running however often this is
          // called.
          currentTimeText.removeCallbacks(progressUpdater);
          currentTimeText.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.fenvetor.virginia.Radio132126.PlaylistManager.action.SAVE", null,
        this, Radio132126_PlaylistManager.class);
    intent.putExtra(
        "com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
        "Radio132126_playlist.json");
    // The manager reads the playlist from its static current slot, so it must be set before the
    // save intent is sent.
    Radio132126_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative rows, such as a click on no item, are ignored.
    if (index < 0) {
      return;
    }

    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {

    // Each menu item's group id names the action and its item id is the row index;
    // onContextItemSelected reads both back. For example, group 4 with id 7 shares the eighth row.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem selectedItem = playlist.getItem(index);

    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(6, index, 0, com.fenvetor.virginia.R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(com.fenvetor.virginia.R.string.audio_context_menu_title);
    }

    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, index, 0, com.fenvetor.virginia.R.string.audio_context_menu_ringtone);
    }

    if (notificationAllowed) {
      menu.add(2, index, 0, com.fenvetor.virginia.R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      menu.add(3, index, 0, com.fenvetor.virginia.R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      menu.add(4, index, 0, com.fenvetor.virginia.R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.fenvetor.virginia.R.string.Radio132126_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return APP_NAME;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.fenvetor.virginia.R.array.activity_000_classes);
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // After the settings screen, the pending request continues to the storage check if writing is
    // now allowed, and is cleared if not.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestType != -1 && permissionItemIndex != -1) {
          checkStoragePermissionThenSet(permissionRequestType, permissionItemIndex);
        }
      } else {
        permissionRequestType = -1;
        permissionItemIndex = -1;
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
      int resId = view.getId();

      if (resId == com.fenvetor.virginia.R.id.play) {

        // Play resumes at the playlist's current index, or 0 without a playlist, and has no effect
        // before the service is bound.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent startIntent = new Intent(
              audioService.getPlayAction(), null,
              this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          startIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
          startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
          startService(startIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (resId == com.fenvetor.virginia.R.id.pause) {

        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (resId == com.fenvetor.virginia.R.id.stop) {

        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (resId == com.fenvetor.virginia.R.id.prev) {

        // When the service plays this playlist it moves the track itself; otherwise only the local
        // position moves and the list is redrawn.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = audioList.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (resId == com.fenvetor.virginia.R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = audioList.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (resId == com.fenvetor.virginia.R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes, using the effective mode from getPlaylistMode.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvetor.virginia.R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvetor.virginia.R.string.audio_shuffle_is_off));
        }
      } else if (resId == com.fenvetor.virginia.R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (repeat) { // get next mode, with rollover
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvetor.virginia.R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvetor.virginia.R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvetor.virginia.R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem audioItem;
    int itemId = item.getItemId();

    // Menu items without an id are not per-row items and go to the default handling.
    if (itemId == -1) {
      // if the item has no id, then it's not one of the context menu items and should be handled normally
      return super.onContextItemSelected(item);
    }

    // from a playlist item, the item id is the position in the list
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneAllowed) {
          // When settings cannot be written yet, the user first goes through the write-settings
          // screen, and the storage check runs after onActivityResult.
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
          }
        }

        break;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
          }
        }

        break;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
          }
        }

        break;

      case 4: // share
        if (shareAllowed) {
          Intent shareIntent = null;

          if (playlist != null) {
            audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
              String shareText = describeItem(audioItem);

              // An item with neither title nor URL is shared as listening to the app's name.
              if (shareText.length() == 0) {
                shareText = getString(com.fenvetor.virginia.R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Radio132126.this, com.fenvetor.virginia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }

        break;

      case 6: // info
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            audioItem.type.isLiveStream();

            pendingTrack = audioItem;
            // Showing the progress dialog triggers onPrepareDialog, which starts the lookup for
            // pendingTrack.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        break;

      case 11: // download
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);

          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The download gets a pending play intent that the cache service fires once done, to
            // play this row from this playlist. A load intent is also included so the service can
            // reload the playlist file; the two pending intents take separate request codes from
            // RequestCodes.next.
            int pendingRequestCode = RequestCodes.next();
            Playlist activePlaylist = playlist;
            String title = audioItem.title;
            Intent playAudioIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
            playAudioIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", itemId);
            playAudioIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

            if (activePlaylist != null) {
              playAudioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", activePlaylist.id);
            }

            playAudioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132126_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              playAudioIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
            }

            Intent playlistLoadIntent = Radio132126_PlaylistManager.createLoadIntent(this, "Radio132126_playlist.json");
            playAudioIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playAudioIntent, 0);

            if (pendingIntent == null) {
              Toast.makeText(this,
                  com.fenvetor.virginia.R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service downloads directly, otherwise a DOWNLOAD intent with autoplay
            // set carries the same pending intent.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
            } else {
              Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
              intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }

        break;

      case 12: // resume download
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);

          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

            // Resuming restarts the download without autoplay.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;

      case 13: // cancel pending download
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }

        break;

      case 14: // play
      case 15: // tap play icon
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16: // pause
        // Pause and stop apply only to the row that is current in the playlist the service plays.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }

        break;

      case 17: // stop
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        break;

      case 18: // reset
        if (audioService != null && playlist != null) {
          boolean doUpdateView = false;

          // For the playing row the service is reset as well; any other row only has its saved
          // cache progress set to 0, and that needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.reset();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemId), 0);
            }

            doUpdateView = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
            doUpdateView = true;
          }

          if (doUpdateView) {
            RecyclerView.Adapter adapter = audioList.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      case 19: // delete cached file
        if (playlist != null) {
          audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.fenvetor.virginia.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The ViewStub must be inflated before the play, pause and stop buttons are looked up, since
    // they live in the inflated controls layout.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(com.fenvetor.virginia.R.string.Radio132126_activity_title);

    ViewStub stub = (ViewStub) findViewById(com.fenvetor.virginia.R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(com.fenvetor.virginia.R.layout.radio_controls);
      stub.setInflatedId(-1);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(com.fenvetor.virginia.R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(com.fenvetor.virginia.R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton =
          (ImageButton) findViewById(com.fenvetor.virginia.R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The list view is assumed present; later code uses audioList without a null check.
    audioList = (RecyclerView) findViewById(com.fenvetor.virginia.R.id.recycler);
    audioList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    audioList.setLayoutManager(layoutManager);

    if (defaultTitleRes == -1) {
      defaultTitleRes = AppInfo.getAppNameResId(this);
    }

    boolean incoming = false;

    // Track info state and menu flags come back only on recreation; a restored pendingTrack means
    // a lookup was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrack != null) {
        incoming = true;
      }

      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;

    if (intent != null) {
      // The intent's auto-play row is used only on a fresh launch, so a rotation does not start
      // playback again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // When the manager is idle, an expandable playlist is loaded from its file, and any other
    // playlist is built directly from the resource arrays and shown.
    if (!Radio132126_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, com.fenvetor.virginia.R.array.Radio132126_track_types,
              com.fenvetor.virginia.R.array.Radio132126_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // With the info dialog to restore or a lookup pending, the max age is 0 instead of the
        // usual 86400000 ms (24 hours).
        loadPlaylistWithMaxAge(showingTrackInfo || incoming
            ? 0 : 86400000L);
      } else { // playlist not saved, but not expandable either

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio132126/radio_playlist_516165_504518_132126";
        builder = builder.addTracks(this,
            com.fenvetor.virginia.R.array.Radio132126_track_files,
            com.fenvetor.virginia.R.array.Radio132126_track_titles,
            com.fenvetor.virginia.R.array.Radio132126_track_descriptions,
            com.fenvetor.virginia.R.array.Radio132126_track_types);

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        playlist = builder.build();

        refreshPlaylistView();
      }
    } else {
      // When the manager is already busy, its broadcast will deliver the playlist; only the
      // expandable flag is recomputed on a fresh launch, and the spinner is shown during
      // expansion.
      if (savedInstanceState == null) { // not coming back from a config change
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this,
                com.fenvetor.virginia.R.array.Radio132126_track_types,
                com.fenvetor.virginia.R.array.Radio132126_track_files);
      }

      if (Radio132126_PlaylistManager.isExpanding(this)) // if a worker is running, make sure the status indicator is active
      {
        updateRefreshMenu();
      }
    }

    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvetor.virginia.R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing 0xffffffff makes the toolbar theme's text color be used for the controls.
    applyToolbarTheme(0xffffffff);
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {

      case DIALOG_TRACK_INFO: {
        // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
        // its children.
        trackInfoView = LayoutInflater.from(this).inflate(com.fenvetor.virginia.R.layout.audio_track_info, null);

        return (new AlertDialog.Builder(this))
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dlg, int which) {
                // OK and cancel both end the showing state, so the dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog =
            new ProgressDialog(this);

        dialog.setMessage(getString(com.fenvetor.virginia.R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dlg) {
            // Cancelling with a task running stops the task and removes the dialog, so the next
            // showDialog builds it fresh.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return dialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.fenvetor.virginia.R.menu.radio_list_options_menu, menu);

    // With share visible the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed.
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(com.fenvetor.virginia.R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.fenvetor.virginia.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.fenvetor.virginia.R.id.share);
    }

    // The refresh item exists only when the playlist is expandable; a spinner requested earlier is
    // applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.fenvetor.virginia.R.id.refresh);

      if (progressWhenReady) {
        updateRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.fenvetor.virginia.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvetor.virginia.R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled and the service reference is dropped before the activity goes.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }

    pendingTrack = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      case com.fenvetor.virginia.R.id.share:
        String shareText = "";
        // Share prefers the service's now-playing text, skipping the no_track placeholder, and
        // appends a shareable URI; without a track it describes the playlist's current item, and
        // the app name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String description = audioService.getNowPlayingText();

          if (description != null && description.length() > 0
              && !description.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
            shareText = getString(com.fenvetor.virginia.R.string.listening_to, description);
          }

          AudioItem curItem = audioService.getCurrentItem();

          if (curItem != null) {
            if (curItem.hasShareableUri()) { // show the URL after title+description

              if (shareText.length() > 0) {
                shareText += " ";
              }

              shareText += curItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(com.fenvetor.virginia.R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        consumed = true;
        break;

      case com.fenvetor.virginia.R.id.refresh:

        // The scroll position and state are saved before re-expanding, so the rebuilt list can
        // scroll back.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;

      case com.fenvetor.virginia.R.id.goto_current_track:
        Toast.makeText(this, com.fenvetor.virginia.R.string.no_current_track, Toast.LENGTH_LONG).show();

        consumed = true;
        break;

      // The shuffle items leave consumed false and so also reach the default handling.
      case com.fenvetor.virginia.R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case com.fenvetor.virginia.R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case com.fenvetor.virginia.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;

      case com.fenvetor.virginia.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;

      case com.fenvetor.virginia.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;

      case com.fenvetor.virginia.R.id.stop:

        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        consumed = true;
        break;
    }

    if (consumed) {
      return true;
    } else {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and state are saved each time the screen leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Each section shows only when its string is non-empty, and an empty title is replaced by
      // track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.title_text);

        if (textView != null) {
          String title = trackInfoTitle;

          if (title == null || title.length() <= 0) {
            title = getString(R.string.track_has_no_title);
          }

          textView.setText(title);
        }

        View header = trackInfoView.findViewById(com.fenvetor.virginia.R.id.artist_heading);
        View line = trackInfoView.findViewById(com.fenvetor.virginia.R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_heading);
        line = trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_heading);
        line = trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_heading);
        line = trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        header = trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_heading);
        line = trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (header != null) {
            header.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll position is restored only when there is a description, since that is the
            // section that makes the view scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.scrollview);

            // restore the saved scroll position once the view has been laid out

            if (scrollView != null) {
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (header != null) {
            header.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem curTrack = pendingTrack;

      if (curTrack != null) {
        // Live streams are queried by URL unless the URL matches lastBadHtml; a matching or null
        // URL shows empty stream info at once.
        if (curTrack.type.isLiveStream()) {
          if (isNewHtml(curTrack.uri)) {
            pendingTrack = curTrack;

            StreamInfoTask task = new StreamInfoTask(new Radio132126ResultListener(this, curTrack));

            trackInfoLoader = task;
            task.execute(new String[]{curTrack.uri});
          } else {
            showTrackInfo(curTrack, ShoutcastInfo.empty());
          }
        } else // local asset or remote file
        {
          // Non-stream items use a track info callback: an asset is opened from the playlist
          // folder, and a remote file is read by URL.
          pendingTrack = curTrack;

          TrackInfoCallback callback = new Radio132126TrackInfoCallback(this, curTrack);

          if (curTrack.isAsset()) { // local asset
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoLoader = task;

            try {
              String fileName = curTrack.uri;
              String folder = playlist != null ? playlist.folder
                  : "Radio132126/radio_playlist_516165_504518_132126";

              // An asset URI is joined to its folder, so "a.mp3" in folder "f" opens "f/a.mp3"; an
              // empty folder leaves the name as is.
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }

              task.execute(new AssetFileDescriptor[]{
                  getAssets().openFd(fileName)});
            } catch (IOException ex) {

              // If the asset cannot be opened the lookup ends and a runnable is posted for this
              // track instead.
              ex.printStackTrace();

              trackInfoLoader = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Radio132126TrackInfoRunnable(this, curTrack));
              }
            }
          } else { // remote file
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoLoader = task;
            task.execute(new String[]{curTrack.uri});
          }
        }
      } else {
        // With no pending track, for example after a restore without one, the progress dialog is
        // removed on the next message loop turn, with a toast.
        if (handler != null) {
          handler.post(new Radio132126ErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    // The request code is the stored ringtone type, and the pending index chooses the row; a
    // denial does nothing more.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionItemIndex,
              android.media.RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionItemIndex,
              android.media.RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionItemIndex,
              android.media.RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared whatever the outcome.
    permissionRequestType = -1;
    permissionItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Coming back, an expandable playlist is re-expanded if the manager last expanded it, or
    // reloaded with a 24-hour max age if it was saved.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio132126_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress until the next onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (pendingTrack != null) {
      state.putParcelable("GettingTrackInfo", pendingTrack);
    }

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The live scroll offset is read from the dialog's scroll view only while it is showing.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(com.fenvetor.virginia.R.id.scrollview);

      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    // The bind intent also starts the service action; bindRequested blocks a second bind before
    // the connection arrives.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once and stays registered until onStop unregisters it and nulls
    // the field.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Cached views may be stale after onStop, so the screen is refreshed from the service on every
    // start.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Radio132126_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Unbinding happens even if the connection never completed, because bindService was called.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    stopBlinking();

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached title and seek bar views are dropped so the next start looks them up again.
    trackTitleText = null;
    seekBar = null;

    // Progress updates stop while the screen is away; the next start resumes them.
    if (currentTimeText != null) {
      currentTimeText.removeCallbacks(progressUpdater);
    }

    hideRefreshMenu();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background color of -1 means no color, leaving the controls' background unchanged.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(com.fenvetor.virginia.R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  // keeps the service alive when the user leaves the activity
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(com.fenvetor.virginia.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the
   * screen's, a missing file triggers expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: the service may take the new list only if it
        // has none or holds the same content as the old one.
        boolean autoPlay =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio132126_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Repeat is reset to OFF and shuffle to the effective mode on every loaded playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyLoadedPlaylist(playlist);

          refreshPlaylistView();
          // A loaded playlist is saved again, while an expanded one was already saved by the
          // manager.
          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoPlay =
            audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio132126_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyLoadedPlaylist(playlist);

          refreshPlaylistView();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshMenu();
      } else if ("com.fenvetor.virginia.Radio132126.PlaylistManager.broadcast.ERROR".equals(action)) {

        String status = intent.getStringExtra(
            "com.fenvetor.virginia.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
        String curStateText = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state text.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(curStateText);

        switch (state) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          }

          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            // On stop the title is blanked unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }

          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }

          default:
            break;
        }

        // Every state change redraws the list so rows can reflect the playing item.
        RecyclerView.Adapter adapter = audioList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no_track placeholder; non-empty text is blanked while the service
        // is stopped, unless the title already shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(com.fenvetor.virginia.R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {

        String nowPlayingText = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");

        if (nowPlayingText != null) {
          setTrackTitle(nowPlayingText);
        }
      }
    }
  }

  /**
   * Reconciles cache entries with the files on disk and the service's playback, on a worker
   * thread; it reads everything through its activity field, which must be set before execution.
   */
  final class CacheRefreshTask extends AsyncTask {
    Radio132126 activity;

    @Override
    protected final Object doInBackground(Object[] args) {

      Playlist list = activity.playlist;
      boolean hasChanged = false;

      if (list != null && activity.audioCacheService != null) {
        boolean allowCache = CacheSettings.isCacheEnabled();
        boolean allowResume = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // The loop checks isCancelled on each row, so onStop's cancel ends it between rows.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {

              String fileName = item.uri;
              boolean isCurrentTrack = item.matches(currentTrack);

              if (activity.audioCacheService.isInCache(fileName)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                // A pinned entry is unpinned when caching is off or its file is gone; a downloaded
                // entry is pinned if its file exists, else reset to NONE.
                if (cacheItem.pinned) {
                  boolean fileOk = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!fileOk) {
                    activity.audioCacheService.setFlag(fileName, false);
                    hasChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileOk = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (fileOk) {
                    activity.audioCacheService.setFlag(fileName, true);
                  } else {
                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                  }

                  hasChanged = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // With auto download enabled, a queued download is restarted, except for live
                // streams.
                if (allowResume && cacheState == CacheItem.CacheState.QUEUED) { // resume stalled download
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING) // reset playing or streaming -> stopped state
                    && (!isPlaying || !isCurrentTrack)) {
                  // Any other row still marked playing or streaming is set back to stopped.
                  activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                  hasChanged = true;
                }
              }

              // The current row takes the service's real state: streaming, playing or paused.
              if (isPlaying && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                  }

                  hasChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                  hasChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service only the pin and download checks run.
          for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {

              String fileName = item.uri;

              if (activity.audioCacheService.isInCache(fileName)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                if (cacheItem.pinned) {
                  boolean fileOk = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!fileOk) {
                    activity.audioCacheService.setFlag(fileName, false);
                    hasChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileOk = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (fileOk) {
                    activity.audioCacheService.setFlag(fileName, true);
                  } else {
                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                  }

                  hasChanged = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(hasChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

      // The list is redrawn only if some entry changed and the task was not cancelled.
      if (!isCancelled() && ((Boolean) result).booleanValue() && activity.audioList != null) {
        RecyclerView.Adapter adapter = activity.audioList.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
