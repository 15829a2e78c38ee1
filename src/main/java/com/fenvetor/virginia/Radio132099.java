package com.fenvetor.virginia;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Radio132099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  private static boolean sEnabled = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ParentChecker sParentChecker = new ParentChecker();

  /**
   * The one file name given to the playlist manager for load, save and expand requests, and to the
   * reload intent built for download-and-play, so all of them read and write the same stored list.
   */
  private static final String PLAYLIST_FILENAME = "Radio132099_playlist.json";
  /**
   * STATE_LISTINDEX, STATE_PLAYERSTATE and STATE_CURRENTTRACK go into this activity's private
   * preferences in savePlaybackState; the repeat and shuffle keys go into the fixed-name playback
   * preferences file. The stored key text of the shuffle entry differs from the constant's name,
   * so saved values depend on the string, not the name.
   */
  private static final String STATE_LISTINDEX = "listIndex";
  private static final String STATE_PLAYERSTATE = "playerState";
  private static final String STATE_CURRENTTRACK = "currentTrack";
  private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
  private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
  /**
   * Returned by getActivityTypeForAnalytics.
   */
  private static final String ACTIVITY_TYPE = "Radio";
  // Max age of playlist without refreshing
  private static final long MAX_PLAYLIST_AGE = 86400000L;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it. Its value lies
   * outside the context group ids used as runtime-permission request codes, so the two result
   * paths cannot be confused.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Ids of the two managed dialogs; showDialog creates them through onCreateDialog and refills
   * them through onPrepareDialog each time they are shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. Each entry is added with one of these as its group id and the row
   * position as its item id, so onContextItemSelected switches on the group and reads the row from
   * the item id. The ringtone, notification and alarm ids also serve as runtime-permission request
   * codes.
   */
  private static final int CONTEXT_RINGTONE = 1;
  private static final int CONTEXT_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_ALARM_SOUND = 3;
  private static final int CONTEXT_SHARE = 4;
  private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_DOWNLOAD = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_PLAY = 14;
  private static final int CONTEXT_PLAY_SONG = 15;
  private static final int CONTEXT_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_RESTART = 18;
  private static final int CONTEXT_DELETE_DOWNLOAD = 19;
  /**
   * Group id for the track-info entry, which onCreateItemContextMenu adds first whenever the row
   * has an item.
   */
  private static final int CONTEXT_TRACK_INFO = 6;

  /**
   * Intent extra naming the track index to start playing; onCreate reads it only on a fresh start.
   */
  private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in instance state and compared with the no_track string by AudioServiceReceiver.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every caller
   * checks it for null, since the connection can arrive after the list or never.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set only when cacheServiceConnection connects; when it is null, the download and delete
   * actions fall back to sending intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so its loop stops between items.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Track-info layout inflated once per creation of the dialog, filled in onPrepareDialog and read
   * in onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;
  /**
   * Track-info fields below are filled by showTrackInfo, shown by onPrepareDialog and carried
   * through instance state, so an open info dialog comes back with the same text after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; a non-null value in saved state makes onCreate treat the
   * info dialog as restoring and makes onPrepareDialog restart the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * Uri compared by isNewHtml; saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the list comes from the playlist manager rather than fixed resources; it decides
   * whether onRestart reloads and onStop saves the list.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification; cleared after the first
   * autoplay attempt so playback starts at most once per launch.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a spinner was requested before the options menu existed, so onCreateOptionsMenu
   * can start it; also carried through instance state.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps its refresh item; set when the list is expandable.
   */
  private boolean needRefresh;
  /**
   * True while the track-info dialog is up; cleared by its OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * This activity's list; after onServiceConnected finds the service playing an equal list, this
   * becomes the service's own object, so index and state changes are shared.
   */
  private Playlist playlist;
  private PlaylistLoader cacheBinding;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 marks it as not yet filled; onCreate fills it once, and the share fallbacks pass it to
   * AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * The pending context action (group id) and row index waiting on a permission; -1 in either
   * means nothing is pending, and every outcome of the permission flows resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionArg = -1;
  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;
  private int toolbarTextColor = -536870913;
  private int toolbarColorAdjusted = -536870913;
  /**
   * serviceBound is set by the connection callback; bindRequested is set as soon as bindService is
   * called. onStart binds only when both are false, and onStop unbinds when either is true, so at
   * most one binding exists at a time.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide both which context menu entries appear and whether their actions run;
   * ringtone, notification and alarm are off and sharing is on.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean showShareMenu = true;
  /**
   * Flipped on each blink tick; false makes the next tick hide the time text.
   */
  private boolean timeBlinkState = false;
  /**
   * Created on the thread that builds the activity, the main thread, so runnables posted from
   * loader callbacks run where views may be touched.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * -1 means no pending autoplay. onCreate takes it from the AUTOPLAY_TRACK extra only on a fresh
   * start, and it is reset to -1 once onServiceConnected or setupRecyclerAdapter has used it.
   */
  private int autoPlayTrackIndex = -1;     // 0 if no autoplay, or >0 for track number

  /**
   * Connection to AudioService; it reconciles this activity's list with the service's list and may
   * start the autoplay requested at launch.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
          // The binder carries a reference to the running service; later code still checks
          // audioService for null before use.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;
          // Returns early unless the service is playing this activity's list, so a different list
          // leaves the controls alone.
          updatePlaybackUi();

          // A paused session of this list is shown by blinking the time text, as after a
          // PLAYLIST_LOADED broadcast.
          if (audioService != null && isPlaylistActive()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
              pauseTimeDisplay();
          }

          if (playlist != null && audioService != null) {
              Playlist serviceList = audioService.getPlaylist();

              // The service already has a non-empty list. If it is equal to ours, ours is swapped
              // for the service's object so both share one current index and state; if it is a
              // different list, the service keeps it untouched.
              if (serviceList != null && serviceList.size() != 0) {
                  if (playlist.isSameAs(serviceList)) {
                      playlist = serviceList;
                      // Set together with every hand-over of a list to the service, as elsewhere
                      // in this activity.
                      audioService.playerType = 3;

                      // Cancel any automatically resuming playback.
                      audioService.setAutoStart(false);

                      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.setPlaylist(serviceList);
                      }
                  }
              }
              else {
                  // The service has no list, or an empty one, so it is given ours and its own
                  // automatic resume is cancelled.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;

                  // Cancel any automatically resuming playback.
                  audioService.setAutoStart(false);
              }

              // Autoplay may start only when nothing is playing from this list: a stopped service
              // gives true, and a service paused on another list gives true. A service paused on
              // this list, or one that is playing, gives false.
              boolean canAutoPlay = audioService.isStopped()
                      || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
              // An explicit track index wins over plain autoplay. Both requests are cleared even
              // when canAutoPlay is false, so a later connection cannot start playback
              // unexpectedly.
              if (autoPlayTrackIndex >= 0) {
                  if (canAutoPlay) {
                      playTrack(autoPlayTrackIndex);
                  }
                  autoPlayTrackIndex = -1;
                  autoPlayOnStart = false;
                  return;
              }
              if (autoPlayOnStart) {
                  if (canAutoPlay) {
                      // Plain autoplay starts from the first row.
                      playTrack(0);
                  }
                  autoPlayOnStart = false;
              }
          }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps its last reference, and the null checks
          // elsewhere test that reference.
          serviceBound = false;
      }
  };

  /**
   * Connection to the audio cache service; while it is connected, downloads, deletes and cache
   * checks go through audioCacheService directly.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
          audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheBound = true;
          // The shared cache file is selected first, and this activity's own cache file is loaded
          // after it.
          audioCacheService.switchCache("audio_cache.dat");
          audioCacheService.loadIfNotMissing("Radio132099_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          // cacheBinding is dropped together with the cache flag.
          cacheBinding = null;
      }
  };

  // Toggles the visibility of the time text while blinking.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
        // Each tick shows the time text if timeBlinkState is true, otherwise hides it, then flips
        // the flag; starting from false, the first tick hides it. resumeTimeDisplay makes it
        // visible again when blinking stops.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility((timeBlinkState) ? View.VISIBLE : View.INVISIBLE);
            timeBlinkState = !timeBlinkState;
        }
    }
  });

  // Progress updating for the seek bar.
  private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
          // Polls the service position once a second and reposts itself only while playing, so the
          // loop ends by itself on pause or stop. A position of -1 means the service has none, and
          // the time reads 0:00.
          if (audioService != null) {
              if (seekBar != null) {
                  int position = audioService.getPosition();
                  if (position != -1) {
                      seekBar.setProgress(position);
                      setTimeText(TimeFormatter.format(position));
                  }
                  else {
                      seekBar.setProgress(position);
                      setTimeText("0:00");
                  }

                  // Keep updating while it's playing.
                  if (audioService.isPlaying()) {
                      // With a seek bar the loop is posted on it, otherwise on the time view, so
                      // it keeps running as long as one of the two exists.
                      seekBar.postDelayed(this, 1000);
                  }
              }
              else {
                  int position = audioService.getPosition();
                  if (position != -1) {
                      setTimeText(TimeFormatter.format(position));
                  }
                  else {
                      setTimeText("0:00");
                  }

                  if (audioService.isPlaying()) {
                      timeCurrentView.postDelayed(this, 1000);
                  }
              }
          }
      }
  };

  /**
   * Builds the share text for an item as title, then the non-empty artist, album and year in
   * parentheses joined by commas, then a space and the uri if it is shareable. For example, a
   * title Song with an empty artist, album LP and year 1999 gives "Song (LP, 1999)".
   */
  private String describeNowPlaying(AudioItem item) {
      String message = "";

      if (item != null) {
          String itemText = item.title;
          if (itemText != null && itemText.length() > 0) {
              String artist = item.artist;
              String album = item.album;
              String year = item.year;

              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasAlbum = (album != null && album.length() > 0);
              boolean hasYear = (year != null && year.length() > 0);

              if (hasArtist || hasAlbum || hasYear) {
                  itemText += " (";
                  if (hasArtist) {
                      itemText += artist;
                      if (hasAlbum) itemText += ", " + album;
                      if (hasYear) itemText += ", " + year;
                  }
                  else if (hasAlbum) {
                      itemText += album;
                      if (hasYear) itemText += ", " + year;
                  }
                  else if (hasYear) itemText += year;
                  itemText += ")";
              }

              // Only a uri that hasShareableUri accepts is appended; others stay out of the
              // message.
              if (item.hasShareableUri()) {
                  if (itemText.length() > 0) {
                      itemText += " ";
                  }
                  itemText += item.uri;
              }

              message = itemText;
          }
          else {
              // With no title, the details are skipped and the uri alone becomes the message,
              // whether or not it is shareable.
              itemText = item.uri;
              if (itemText != null && itemText.length() > 0) {
                  message = item.uri;
              }
          }
      }

      // An empty message is returned as is, so callers can use their own fallback text.
      return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
  }

  /**
   * Second step of setting a ringtone: needs storage write permission. The action and row are
   * stored first so that onRequestPermissionsResult, which receives ringtoneType as its request
   * code, can finish the job after the system prompt.
   */
  private void setRingtoneWithPermission(int ringtoneType, int i) {
    pendingPermissionType = ringtoneType;
    pendingPermissionArg = i;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // The system reports that the user declined before, so a rationale dialog is shown first;
      // only its OK button leads to the real request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

          // Show an explanation to the user *asynchronously*. Don't block
          // this thread waiting for the user's response! After the user
          // sees the explanation, try again to request the permission.

          String message = getString(R.string.file_save_permission_request);
          showPermissionRationale(message,
              new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                          pendingPermissionType = -1;
                          pendingPermissionArg = -1;
                          break;

                      case DialogInterface.BUTTON_POSITIVE:
                          // pendingPermissionType still equals ringtoneType here, so the request
                          // code matches the cases in onRequestPermissionsResult.
                          ActivityCompat.requestPermissions(Radio132099.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingPermissionType);
                          break;

                      default:
                          pendingPermissionType = -1;
                          pendingPermissionArg = -1;
                          break;
                    }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      pendingPermissionType = -1;
                      pendingPermissionArg = -1;
                  }
              }
          );
      } else {

          // No explanation needed, we can request the permission.

          ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    }
    else {
        // We already have permission. Proceed to set the ringtone.
        switch (ringtoneType) {
            // Each context group id maps to its RingtoneManager type; any other id does nothing,
            // and the pending values are cleared in every case.
            case CONTEXT_RINGTONE: setRingtoneOfType(i, RingtoneManager.TYPE_RINGTONE); break;
            case CONTEXT_NOTIFICATION_SOUND: setRingtoneOfType(i, RingtoneManager.TYPE_NOTIFICATION); break;
            case CONTEXT_ALARM_SOUND: setRingtoneOfType(i, RingtoneManager.TYPE_ALARM); break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionArg = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved list file, passing the maximum age in
   * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver.
   */
  private void refreshPlaylist(long maxAge) {
      Intent serviceIntent = new Intent(
          "com.fenvetor.virginia.Radio132099.PlaylistManager.action.LOAD",
          null, this, Radio132099_PlaylistManager.class);
      serviceIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      serviceIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(serviceIntent);
  }

  /**
   * Final step of the info fetch. The loader and pending item are cleared first so a later
   * recreation does not start the fetch again, and the dialog work is posted to the main-thread
   * handler whatever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoLoader = null;
      pendingTrackItem = null;
      if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public final void run() {
                  // Drops the progress dialog so that the next info request builds a fresh one and
                  // onPrepareDialog runs a new fetch.
                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                  // Info counts only when it is non-null and not the shared empty instance,
                  // compared by identity. The song title, if any, goes after a blank line: a title
                  // Station with song Tune gives Station, an empty line, then Tune.
                  if (info != null && info != ShoutcastInfo.empty()) {
                      String sep = System.getProperty("line.separator");
                      trackInfoTitle = (
                        info.getSongTitle().length() > 0) ?
                        item.title + sep + sep + info.getSongTitle() :
                        item.title;

                      // Online or offline is chosen by a non-zero status; the listener counts and
                      // bitrate follow, one per line.
                      trackInfoShoutcast = (
                          getString(
                            (info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                          + sep
                          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                          + sep
                          + getString(R.string.metadata_peak_listeners, info.peakListeners)
                          + sep
                          + getString(R.string.metadata_max_listeners, info.maxListeners)
                          + sep
                          + getString(R.string.metadata_bitrate, info.bitrate);
                  }
                  else {
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                  }
                  // Artist, album and year are cleared, so onPrepareDialog hides those three
                  // sections for every fetched item.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  // A new dialog opens scrolled to the top; only a restored one reuses a saved
                  // offset.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;

                  showDialog(DIALOG_TRACK_INFO);

                  isNewHtml(item.uri);
              }
          });
      }
  }

  private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
  }

  /**
   * Writes the mode into both this activity's list and the service's list, which may be the same
   * object, and stores its name so getPlaylistShuffleMode returns it for later list builds.
   * Callers from the options menu pass a null message, so no toast appears.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
          playlist.shuffleMode = mode;
      }

      Playlist playbackList = (audioService != null) ? audioService.getPlaylist() : null;
      if (playbackList != null) {
          playbackList.shuffleMode = mode;
      }

      SharedPreferences sharedPreferences = getPlaybackPreferences();
      if (sharedPreferences != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              editor.putString(STATE_SHUFFLE_MODE, mode.name());
              editor.commit();
          }
      }

      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

  /**
   * The service is told through setRepeatMode, this list through its field, and the mode name is
   * stored in the playback preferences; the toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
          audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
        playlist.repeatMode = mode;
      }

      SharedPreferences sharedPreferences = getPlaybackPreferences();
      if (sharedPreferences != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              editor.putString(STATE_REPEAT_MODE, mode.name());
              editor.commit();
          }
      }

      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

  /**
   * One click listener serves both buttons and tells them apart by the button id; the cancel
   * listener covers dismissal by back press or by touching outside.
   */
  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create()
        .show();
  }

  /**
   * Play and pause swap, so exactly one of them is visible when both exist. The pause button shows
   * only when the service is playing this activity's list; a different list playing leaves play
   * visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
      final boolean isActive = isPlaying && isPlaylistActive();

      // Handled differently here because we may be looking at a
      // different playlist than is playing.

      if (playButton == null) {
          playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
          if (isActive) {
              playButton.setVisibility(View.GONE);
          }
          else {
              playButton.setVisibility(View.VISIBLE);
          }
      }

      if (pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          if (isActive) {
              pauseButton.setVisibility(View.VISIBLE);
          }
          else {
              pauseButton.setVisibility(View.GONE);
          }
      }
  }

  /**
   * False while the cache service is not connected or the name is null or empty; otherwise it
   * checks the file at the path the service gives for that name.
   */
  private boolean cachedFileExists(String fileName) {
      return audioCacheService != null
          && fileName != null
          && fileName.length() > 0
          && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
   * uri counts as new. The identity test short-circuits the equals call for the same string
   * object.
   */
  private boolean isNewHtml(String newHtml) {
      return (newHtml != null && newHtml != lastBadHtml && !newHtml.equals(lastBadHtml));
  }

  /**
   * First step of setting a ringtone on devices that require it: opens the system screen for
   * letting this package modify settings. The result arrives in onActivityResult under
   * REQUEST_CODE_WRITE_SETTINGS, which continues with the stored action and row.
   */
  private void requestWriteSettingsPermission(int type, int i) {
      // save any other parameters as data to access in the listener
      pendingPermissionType = type;
      pendingPermissionArg = i;
      String message = getString(R.string.write_settings_permission_request);

      showPermissionRationale(message,
          new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                          pendingPermissionType = -1;
                          pendingPermissionArg = -1;
                          break;

                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                          startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                          break;

                      default:
                          pendingPermissionType = -1;
                          pendingPermissionArg = -1;
                          break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionArg = -1;
              }
          }
      );
  }

  /**
   * Hands a newly loaded list to the service while keeping its current track. If the service's
   * list equals our old list, the current index already carried by the new list is used. If it is
   * neither that nor the same list as the new one, nothing is handed over and the service keeps
   * playing its own list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
          Playlist playlistCopy = audioService.getPlaylist();
          if (playlistCopy != null) {
              Playlist.prepare();
              if (!playlistCopy.isEqualTo((Object) playlist)) {
                  if (!playlistCopy.isSameAs(newPlaylist)) {
                      return;
                  }
                  // The service list's index is reused when it still points at the item being
                  // played; otherwise the playing item is searched in the new list, first as an
                  // item and then by uri. For example, a track at index 3 in the old list and
                  // index 5 in the new one leaves the new list at 5.
                  int index = playlistCopy.getCurrentIndex();
                  if (index == -1
                      || !AudioItem.areSame(playlistCopy.getItem(index), audioService.getCurrentItem())) {

                      // Select a new current track by looking in the new list.
                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null) {
                          index = newPlaylist.indexOf(currentItem);
                          if (index == -1) {
                              index = newPlaylist.indexOfUri(currentItem.uri);
                          }
                      }
                      else {
                          index = -1;
                      }
                  }
                  // An index not found in the new list (-1) is not applied, so the new list keeps
                  // whatever index it had.
                  if (newPlaylist.isValidIndex(index)) {
                      newPlaylist.setCurrentIndex(index);
                  }
              }

              // Keep the new loaded playlist in sync.
              newPlaylist.playbackState = audioService.getState();
          }
          // The new list is handed over when the service had no list, or after the index mapping
          // above.
          audioService.setPlaylist(newPlaylist);
          audioService.playerType = 3;
      }
  }

  /**
   * Null and empty messages are ignored; otherwise the single toast is updated and shown.
   */
  private void showToast(String message) {
      if (message != null && message.length() > 0) {
          if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
              toast.setText(message);
              toast.show();
          }
      }
  }

  private void applyToolbarColor(int color) {
      // -1 asks for the toolbar theme's text color; if no toolbar theme is set, toolbarTextColor
      // keeps its previous value.
      if (color == -1) {
          int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
          if (themeId != 0) {
              color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
              toolbarTextColor = color;
          }
      }
      else {
          toolbarTextColor = color;
      }

      toolbarColorAdjusted = toolbarTextColor;

      // The adjusted color is derived from the themed context and the chosen text color.
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
          toolbarColorAdjusted = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
      }

      // SRC_IN keeps each icon's shape and alpha and replaces its color with the toolbar text
      // color. These lookups are locals that shadow the cached view fields, which stay as they
      // were.
      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null) {
          playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
          pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null) {
          trackTitleView.setTextColor(toolbarTextColor);
      }
      TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null) {
          timeCurrentView.setTextColor(toolbarTextColor);
      }
      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null) {
          stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Final step of setting a ringtone. It checks in order that external storage is mounted, a list
   * exists, the row is valid, the item is not a live stream and, for ringtones only, that the
   * device has a phone. The first failure shows a long toast and stops; success hands the item,
   * its folder and the type to SetRingtoneService.
   */
  private void setRingtoneOfType(int index, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          AudioItem selectedItem = null;
          if (playlist != null) {
              if (playlist.isValidIndex(index)) {
                  selectedItem = playlist.getItem(index);
              }
              if (selectedItem != null) {
                  if (selectedItem.type.isLiveStream()) {
                      Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                      return;
                  }
                  if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                      return;
                  }
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
              }
              else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          }
          else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }
      else {
          Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
  }

  /**
   * The time view is looked up lazily and cached; onStop does not clear it, so the cached view
   * stays in use until recreation.
   */
  private void setTimeText(String text) {
      if (timeCurrentView == null) {
          timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
          timeCurrentView.setText(text);
      }
  }

  /**
   * Moves this list's current index first so the service receives a list already pointing at the
   * chosen row, then starts it with the play action and index. Nothing is sent if the adapter has
   * no item at that index or the service was never connected.
   */
  private void playTrack(int index) {
      if (playlist != null) {
        playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
          startService(intent);

          // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
          // service, because it sets the title only when that view is null.
          trackTitleView = null;

          // After a disconnect the activity rebinds with the same intent, and onServiceConnected
          // refreshes the controls; while still bound, they are refreshed at once.
          if (!serviceBound) {
              bindRequested = true;
              bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
              return;
          }
          updatePlaybackUi();
      }
  }

  /**
   * The text is stored even if the view cannot be found, so it survives in saved state.
   */
  private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
          trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
          trackTitleView.setText(text);
      }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
      int resourceId;

      switch (ringtoneType) {
          case RingtoneManager.TYPE_RINGTONE:
              resourceId = R.string.ringtone; break;
          case RingtoneManager.TYPE_NOTIFICATION:
              resourceId = R.string.notification_sound; break;
          case RingtoneManager.TYPE_ALARM:
              resourceId = R.string.alarm_sound; break;
          default:
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(resourceId);
  }

  /**
   * Requests a fresh build of the list from the resource arrays. A template list with folder,
   * automatic source, saved shuffle mode, repeat OFF and the class name as id goes into the
   * manager's shared slot, and the array ids travel in the intent. The manager answers with
   * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started here.
   */
  private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132099.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio132099_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio132099/radio_playlist_516165_504518_132099";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Radio132099_PlaylistManager.setSharedPlaylist(playlistBuilder.build());

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132099_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132099_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132099_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132099_track_types);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to the file, so a later load finds it.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

  /**
   * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
   * saved by savePlaybackState (row 0 if none was saved).
   */
  private void setupRecyclerAdapter() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null)
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_radio132099));
      else {
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(playlist);
      }

      // Restore the previous position.
      SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
          int position = sharedPreferences.getInt(STATE_LISTINDEX, 0);
          if (layoutManager != null) layoutManager.scrollToPosition(position);
      }

      // Autoplay needs both the list and the service. Whichever of this method and
      // onServiceConnected runs last with both present performs it, and both clear the requests.
      if (playlist == null || audioService == null) {
          return;
      }

      // If a notification parameter exists then use it.
      if (autoPlayTrackIndex >= 0) {
          // A track is autoplayed when the service is stopped or paused on a different list; a
          // paused session of this same list stays paused.
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

          // A track is autoplayed only when the service is stopped, or is paused on a different
          // list. A paused session of this same list is left paused.
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
              playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
      }
      // Start automatic playback if it's requested.
      else if (autoPlayOnStart) {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
              playTrack(0);
          }
      }
      else {
          // With nothing requested, the method leaves the flags alone; after either branch,
          // autoPlayOnStart is cleared even if playback did not start.
          return;
      }
      autoPlayOnStart = false;
  }

  /**
   * A fixed-name file rather than getPreferences, so these values do not depend on this class's
   * name, unlike the scroll position.
   */
  private SharedPreferences getPlaybackPreferences() {
      return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved mode name wins; otherwise this list's mode, then the service's, then SEQUENTIAL. A
   * stored name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences sharedPreferences = getPlaybackPreferences();
      String modeName = (sharedPreferences != null) ? sharedPreferences.getString(STATE_SHUFFLE_MODE, null) : null;
      if (modeName != null) {
          mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if (mode == null) {
          if (playlist != null) {
              return playlist.shuffleMode;
          }
          if (audioService != null) {
              return audioService.getShuffleMode();
          }
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the list's playback
   * state and current index. Nothing is stored before the layout manager exists.
   */
  private void savePlaybackState() {
      int firstPosition = 0;

      if (layoutManager != null) {
          firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
          // If no positions are visible then fall back to the first one.
          if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;

          SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
          if (sharedPreferences != null) {
              SharedPreferences.Editor editor = sharedPreferences.edit();
              if (editor != null) {
                  editor.putInt(STATE_LISTINDEX, firstPosition);
                  if (playlist != null) {
                      editor.putString(STATE_PLAYERSTATE, playlist.playbackState.name());
                      editor.putInt(STATE_CURRENTTRACK, playlist.getCurrentIndex());
                  }
                  editor.commit();
              }
          }
      }

  }

  // Determines whether the audio controls are active for this activity and the playlists match.
  private boolean isPlaylistActive() {
      return (audioService != null
          && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()));
  }

  // Stops blinking and shows the time text.
  private void resumeTimeDisplay() {
      // Blinking may have left the text hidden, so it is made visible after the timer stops.
      if (blinkTimer != null && timeCurrentView != null) {
          blinkTimer.stop();
          timeCurrentView.setVisibility(View.VISIBLE);
      }
  }

  /**
   * Before API 23 the permission to modify settings is granted at install, so no runtime check is
   * needed.
   */
  private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= /* Build.VERSION_CODES.M */ 23) {
          return Settings.System.canWrite(this);
      }
      return true;
  }

  /**
   * A missing telephony service counts as available; only PHONE_TYPE_NONE makes this false, which
   * hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean isPhoneAvailable() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Spinning progress and menu handling.
  private void showRefreshProgress() {
      // If the menu item isn't available yet then start showing progress
      // once it can be retrieved.

      if (refreshMenuItem != null) {
          // Replaces the refresh icon with an indeterminate progress view; the pending flag is
          // cleared because the request is now served.
          MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
          refreshSpinning = false;
      }
      else {
          // The menu is not built yet; onCreateOptionsMenu starts the spinner when it sees this
          // flag.
          refreshSpinning = true;
      }
  }

  /**
   * Zeroes the seek bar, looked up lazily, and resets the time text to 0:00.
   */
  private void resetProgress() {
      if (seekBar == null) {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
          seekBar.setProgress(0);
      }
      setTimeText("0:00");
  }

  private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
          // A null action view brings back the normal refresh icon. The flag is cleared too, so a
          // request made before the menu existed is dropped.
          MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      // Cancel anything for starting the progress.
      refreshSpinning = false;
  }

  /**
   * Refreshes the title, time and play/pause buttons from the service, but only while it plays
   * this activity's list.
   */
  private void updatePlaybackUi() {
      if (audioService == null || !isPlaylistActive()) {
          return;
      }

      if (audioService.hasTrack()) {
          if (trackTitleView == null) {
              setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
          // Old callbacks are removed before the new post so repeated refreshes do not start
          // parallel polling loops.
          if (audioService.isPlaying() && timeCurrentView != null) {
              timeCurrentView.removeCallbacks(progressRunnable);
              timeCurrentView.postDelayed(progressRunnable, 1000);
          }
      }
      else {
          setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Puts the current list into the manager's shared slot before sending the save intent that names
   * the file; the answer comes back as a PLAYLIST_SAVED or ERROR broadcast.
   */
  private void savePlaylist() {
      Intent serviceIntent = new Intent(
              "com.fenvetor.virginia.Radio132099.PlaylistManager.action.SAVE",
              null, this, Radio132099_PlaylistManager.class);

      serviceIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

      Radio132099_PlaylistManager.setSharedPlaylist(playlist);

      startService(serviceIntent);
  }

  // Starts blinking the time text.
  private void pauseTimeDisplay() {
      // Starts the blink ticks; resumeTimeDisplay stops them.
      if (blinkTimer != null) {
          blinkTimer.start();
      }
  }

  // PlaylistAdapter.ItemClickListener
  @Override
  public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0) {
          return;
      }
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
  }

  // PlaylistAdapter.ItemContextMenuListener
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Each entry uses the action as its group id and the row as its item id; an invalid row gets
      // no entries at all. The ringtone entry also needs a phone, because setRingtoneOfType
      // refuses ringtones without one.
      if (playlist != null && playlist.isValidIndex(position)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
              menu.setHeaderTitle(audioItem.title);
              menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
          }
          else {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          if (ringtoneMenuEnabled && isPhoneAvailable()) {
              menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
          }
          if (notificationMenuEnabled) {
              menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
          }
          if (alarmMenuEnabled) {
              menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
          }
          if (shareMenuEnabled) {
              menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
          }
      }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio132099_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
      return ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
      return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
      return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the settings screen: if the permission was granted and an action is pending, the
      // storage permission step follows; otherwise the pending action is dropped. The result is
      // passed to super in every case.
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
          if (canWriteSettings()) {
              if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
                  setRingtoneWithPermission(pendingPermissionType, pendingPermissionArg);
              }
          }
          else {
              pendingPermissionType = -1;
              pendingPermissionArg = -1;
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
      // Control buttons. Play, pause and stop are sent to the service whatever list it holds;
      // previous and next go to the service only when it plays this list.
      if (view == null) return;
      switch (view.getId()) {
          case R.id.play:
              if (audioService != null) {
                  // Play hands over this list and plays its current index, or index 0 when there
                  // is no list.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                  intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
              }
              break;

          case R.id.pause:
              if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              break;

          case R.id.stop:
              if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              break;

          case R.id.prev:
              if (isPlaylistActive()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              else {
                  // With another list playing, previous only moves this list's current index and
                  // redraws the rows, without starting playback.
                  if (playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) adapter.notifyDataSetChanged();
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
              break;

          case R.id.next:
              if (isPlaylistActive()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
              }
              break;

          case R.id.indicator_shuffle:
              // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
              // getPlaylistShuffleMode.
              if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
              }
              else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
              }
              break;

          case R.id.indicator_repeat:
              // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it starts
              // from OFF, so the first tap selects ONE_TRACK.
              Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
              switch (repeatMode) {
                  case OFF:
                      setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                      break;
                  case ONE_TRACK:
                      setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                      break;
                  case ALL_TRACKS:
                      setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
                      break;
              }
              break;

          default:
              break;
      }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the row position set in onCreateItemContextMenu; -1 means the item was
      // not built there, so super handles it.
      boolean result = true;
      int position = item.getItemId();

      if (position == -1) {
          return super.onContextItemSelected(item);
      }

      AudioItem selectedItem;
      switch (item.getGroupId()) {
          // set the device's ringtone
          case CONTEXT_RINGTONE:
              if (ringtoneMenuEnabled) {
                  // Ringtone flow: without permission to modify settings, the system settings
                  // screen is opened first; otherwise the storage permission step runs at once.
                  // The same two steps apply to the notification and alarm sounds below.
                  if (canWriteSettings()) {
                      setRingtoneWithPermission(CONTEXT_RINGTONE, position);
                  }
                  else {
                      requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
                  }
              }
              break;

          case CONTEXT_NOTIFICATION_SOUND:
              // set the notification sound
              if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                      setRingtoneWithPermission(CONTEXT_NOTIFICATION_SOUND, position);
                  }
                  else {
                      requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, position);
                  }
              }
              break;

          // set the alarm sound
          case CONTEXT_ALARM_SOUND:
              if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                      setRingtoneWithPermission(CONTEXT_ALARM_SOUND, position);
                  }
                  else {
                      requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, position);
                  }
              }
              break;

          case CONTEXT_SHARE:
              if (shareMenuEnabled) {
                  Intent intent = null;

                  if (playlist != null) {
                      selectedItem = playlist.getItem(position);
                      if (selectedItem != null) {
                        // An empty description falls back to the listening_to text with the app
                        // name.
                        String message = describeNowPlaying(selectedItem);
                        if (message.length() == 0) {
                            message = getString(
                                  R.string.listening_to,
                                  AppInfo.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                      }
                      else {
                          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                      startActivity(intent);
                  }
              }
              break;

          case CONTEXT_PLAY:
          case CONTEXT_PLAY_SONG:
              playTrack(position);

              getEventName();
              getActivityTitleForAnalytics();
              break;

          case CONTEXT_STOP:
              // Make sure the positions match before stopping.
              if (audioService != null
                  && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position)) {

                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              break;

          case CONTEXT_PAUSE:
              if (audioService != null
                  && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position)) {

                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              break;

          case CONTEXT_RESTART:
              // For the current track of the active list, the service is reset and the cached
              // progress is zeroed; for any other row, only the cached progress is zeroed, which
              // needs the cache service. Rows are redrawn only when something was reset.
              if (audioService != null && playlist != null) {
                  boolean shouldRestart = false;
                  if (playlist.isSameAs(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position)) {

                      audioService.playerType = 3;
                      audioService.setAutoStart(false);
                      audioService.reset();
                      if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                      }
                      shouldRestart = true;
                  }
                  else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    shouldRestart = true;
                  }

                  if (shouldRestart) {
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                        adapter.notifyDataSetChanged();
                      }
                  }
              }
              break;

          case CONTEXT_DOWNLOAD_AND_PLAY:
              if (playlist != null) {
                  selectedItem = playlist.getItem(position);
                  // Live streams and items that are not downloadable are skipped.
                  if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                      break;
                  }

                  // Each PendingIntent gets a fresh request code. With flags 0, an earlier
                  // PendingIntent that matched would be returned with its old extras, so a fixed
                  // code could play the wrong track.
                  int requestCode = RequestCodes.next();

                  Playlist playlist = this.playlist;

                  Intent playIntent = new Intent(
                      "com.fenvetor.virginia.audio.action.PLAY", null,
                      this, AudioService.class);
                  playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                  // Playlist-related data for loading complete
                  if (playlist != null) {
                      playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132099_PlaylistManager.getActionPrefix());

                  String title = selectedItem.title;
                  if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                  }

                  // The PLAY intent carries a PendingIntent that reloads the saved list, together
                  // with the list id and manager prefix, so it has what it needs to load the list
                  // when the download finishes.
                  Intent playlistIntent = Radio132099_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                  playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                  if (pendingIntent != null) {
                      if (audioCacheService != null) {
                        // When the download finishes, the cache service fires the play
                        // PendingIntent; without a connection, the same request goes by intent
                        // with AUTOPLAY set.
                        audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                      }
                      else {
                          Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                          startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
                          startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                          startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingIntent);

                          startService(startIntent);
                      }
                  }
                  else {
                      // The analytics calls below are skipped when the PendingIntent could not be
                      // created.
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                      break;
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
              }
              break;

          case CONTEXT_DOWNLOAD:
              if (playlist != null) {
                  selectedItem = playlist.getItem(position);
                  if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                      break;
                  }

                  if (audioCacheService != null) {
                    // Plain download: the same two routes as above, with AUTOPLAY false and no
                    // play intent.
                    audioCacheService.startDownload(selectedItem.uri);
                  }
                  else {
                    Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
                    startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                    startService(startIntent);
                  }
              }
              break;

          case CONTEXT_CANCEL_DOWNLOAD:
              if (playlist != null && audioCacheService != null) {
                  selectedItem = playlist.getItem(position);
                  if (selectedItem == null) {
                      break;
                  }
                  // Cancelling needs a connected cache service; there is no intent fallback.
                  audioCacheService.cancelDownload(selectedItem.uri);
              }
              break;

          case CONTEXT_DELETE_DOWNLOAD:
              if (playlist != null) {
                  selectedItem = playlist.getItem(position);
                  if (selectedItem == null) {
                      break;
                  }
                  if (audioCacheService != null) {
                    // Deleting a cached file goes through the service when connected, otherwise
                    // through a DELETE intent.
                    audioCacheService.deleteCached(selectedItem.uri);
                  }
                  else {
                      Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                      startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);

                      startService(startIntent);
                  }
              }
              break;

          case CONTEXT_TRACK_INFO:
              if (playlist != null) {
                  selectedItem = playlist.getItem(position);
                  if (selectedItem != null) {
                      selectedItem.type.isLiveStream();

                      // Only stores the item and opens the progress dialog; onPrepareDialog
                      // chooses and starts the fetch.
                      pendingTrackItem = selectedItem;
                      showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
              }
              break;

          default:
              result = super.onContextItemSelected(item);
      }
      return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      // Setup order: controls layout, button listeners, list view, restored state, autoplay
      // decision, list source, then volume stream, ads, rotation and toolbar color.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio132099_activity_title);

      // Define the interface for accessing the audio functions.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
          int layoutId = R.layout.radio_controls;
          viewStub.setLayoutResource(layoutId);
          // The stub is given no inflated id, so the inflated controls keep the id from their own
          // layout.
          viewStub.setInflatedId(-1);
          View control = viewStub.inflate();
          if (control == null) {
              viewStub.setVisibility(View.GONE);
          }
      }

      // Wire up the play button.
      if (playButton == null) {
          playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
          playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
          pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
          stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
          stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // The list view's size does not depend on its contents, which lets it skip layout passes
      // when rows change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
          // Filled only while still -1.
          accentColor = AppInfo.getAppNameResId(this);
      }

      // Determine if there is a state to restore.
      boolean restoringTrackInfo;
      // Restores the track-info dialog state, the pending fetch, the status title and the refresh
      // flags saved by onSaveInstanceState under the same keys.
      if (savedInstanceState != null) {
          restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = restoringTrackInfo;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
          // A fetch that was under way counts as a dialog to restore; onPrepareDialog starts it
          // again once the dialog reappears.
          if (pendingTrackItem != null) restoringTrackInfo = true;  // restart the dialog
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
          refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
          restoringTrackInfo = false;
      }

      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
          // The autoplay extra is honored only on a fresh start, so recreating the activity, for
          // example on rotation, does not start the track again.
          autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
          fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Launches from a notification, and recreations, never autoplay the first track.
      autoPlayOnStart = (savedInstanceState == null && !fromNotification);

      // When the manager is idle, an expandable list is loaded from the saved file; the age limit
      // is dropped to 0 while a track-info dialog is showing or being restored. A fixed list is
      // built from the resource arrays right away and shown.
      if (!Radio132099_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132099_track_types, R.array.Radio132099_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                refreshPlaylist(
                    (!showingTrackInfo && !restoringTrackInfo) ?
                    MAX_PLAYLIST_AGE : 0L);  // milliseconds
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio132099/radio_playlist_516165_504518_132099";
                playlistBuilder = playlistBuilder.addTracks(this,
                R.array.Radio132099_track_files,
                R.array.Radio132099_track_titles,
                R.array.Radio132099_track_descriptions,
                R.array.Radio132099_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();

                setupRecyclerAdapter();
            }
        }
        else {
            // The manager is already busy: a fresh start works out the flags itself, while a
            // recreation keeps the restored ones, and the spinner returns if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132099_track_types, R.array.Radio132099_track_files);
                needRefresh = playlistExpandable;
            }

        // If the playlist is being expanded already then show the progress.
        if (Radio132099_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
        }
      }

      // Volume keys control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Attach the ad layout if ads are enabled.
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);

      // Initialize the display rotation.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // Keeps the current display rotation.
      if (display != null) {
          rotation = display.getRotation();
      }

      // Apply the default toolbar text color.
      applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
      // fills them on every show.
      switch (id) {
          case Radio132099.DIALOG_TRACK_INFO:
          {
              LayoutInflater inflater = LayoutInflater.from(this);
              int layoutId = R.layout.audio_track_info;
              trackInfoView = inflater.inflate(layoutId, null);

              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int id) {
                          // Clearing the flag keeps a dismissed dialog from coming back after
                          // recreation.
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                          // User cancelled the dialog
                          showingTrackInfo = false;
                      }
                  });
              dialog = builder.create();
              break;
          }

          case Radio132099.DIALOG_GETTING_TRACK_INFO:
          {
              ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(this.getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      // Attempt to cancel the loader if it's running.
                      if (trackInfoLoader != null) {
                          trackInfoLoader.cancel(true);
                          trackInfoLoader = null;
                          pendingTrackItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }
              });
              dialog = progressDialog;
              break;
          }

          default:
              dialog = super.onCreateDialog(id);
              break;
      }

      return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the options menu from XML
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When enabled, share stays in the action bar with its own icon; otherwise the entry is
      // removed from the menu.
      if (showShareMenu) {
          MenuItem shareItem = menu.findItem(R.id.share);
          if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (shareItem != null) {
                  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  shareItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      }
      else {
          menu.removeItem(R.id.share);
      }

      // The refresh entry stays only for expandable lists; its item is kept so the spinner can be
      // attached, and a spinner requested before the menu existed starts now.
      if (needRefresh) {
          refreshMenuItem = menu.findItem(R.id.refresh);

          // Show spinning progress if needed.
          if (refreshSpinning) {
              showRefreshProgress();
          }
      }
      else {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
      // Ads loaded later are attached to the same content container used in onCreate.
      super.onDelayedAdLoad();

      // Attach an ad layout to the container if ads are enabled.
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
      // Stops a running fetch and drops the pending item, so nothing is restarted or shown for a
      // destroyed activity.
      if (trackInfoLoader != null) {
          trackInfoLoader.cancel(true);
          trackInfoLoader = null;
      }
      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      boolean result = true;
      Playlist.ShuffleMode shuffleMode;

      // Menu items. Most return true; the shuffle items also pass to super, and the repeat items
      // do so only when there is no list.
      switch (item.getItemId()) {
          case R.id.goto_current_track:
              // Shows the no_current_track toast only; the list does not scroll.
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              break;

          case R.id.share:
              // Create the message for the intent.
              String message = "";
              // With a track in the service, its now-playing text is used unless it is the
              // no_track placeholder, followed by the uri if shareable; otherwise this list's
              // current item is described. Either way an empty result becomes the listening_to
              // text with the app name.
              if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  if (title != null && title.length() > 0
                      && !title.equals(getString(R.string.no_track))) {

                      message = getString(R.string.listening_to, title);
                  }
                  AudioItem selectedItem = audioService.getCurrentItem();
                  if (selectedItem != null && selectedItem.hasShareableUri()) {
                      if (message.length() > 0) {
                          message += " ";
                      }
                      message += selectedItem.uri;
                  }
              }
              else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  message = describeNowPlaying(playlist.getCurrentItem());
              }
              if (message.length() == 0) {
                  message = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
              }

              // Create the share intent.
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
              this.startActivity(intent);
              break;

          case R.id.stop:
              if (audioService != null) {
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
              }
              break;

          case R.id.refresh:
              // The scroll state is saved before the list is rebuilt, so setupRecyclerAdapter can
              // return to the same row.
              savePlaybackState();

              // update the saved playlist by forcing the scan to load
              expandPlaylist();

              getEventName();
              getActivityTitleForAnalytics();
              break;

          case R.id.shuffle_mode_on:
              shuffleMode = Playlist.ShuffleMode.SHUFFLE;
              setShuffleMode(shuffleMode, null);
              result = super.onOptionsItemSelected(item);
              break;
          case R.id.shuffle_mode_off:
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              setShuffleMode(shuffleMode, null);
              result = super.onOptionsItemSelected(item);
              break;

          case R.id.repeat_mode_off:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
              }
              else {
                  result = super.onOptionsItemSelected(item);
              }
              break;
          case R.id.repeat_mode_single:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              }
              else {
                  result = super.onOptionsItemSelected(item);
              }
              break;
          case R.id.repeat_mode_all:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              }
              else {
                  result = super.onOptionsItemSelected(item);
              }
              break;

      default:
          result = super.onOptionsItemSelected(item);
          break;
      }

      return result;
  }

  @Override
  protected void onPause() {
      // Saves the scroll row and playback state on every pause.
      super.onPause();

      savePlaybackState();

      retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
          case Radio132099.DIALOG_TRACK_INFO:
              // Fills the info dialog. Each of the artist, album, year, stream and description
              // sections shows its heading, rule and text only when its value is non-empty, and a
              // missing title shows track_has_no_title.
              if (showingTrackInfo && trackInfoView != null) {
                  TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (titleText != null) {
                      titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                  }

                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View ruler = trackInfoView.findViewById(R.id.artist_line);
                  TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (ruler != null) ruler.setVisibility(View.VISIBLE);
                      if (textView != null) {
                          textView.setText(trackInfoArtist);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (ruler != null) ruler.setVisibility(View.GONE);
                      if (textView != null) textView.setVisibility(View.GONE);
                  }
                  heading = trackInfoView.findViewById(R.id.album_heading);
                  ruler = trackInfoView.findViewById(R.id.album_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (ruler != null) ruler.setVisibility(View.VISIBLE);
                      if (textView != null) {
                          textView.setText(trackInfoAlbum);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (ruler != null) ruler.setVisibility(View.GONE);
                      if (textView != null) textView.setVisibility(View.GONE);
                  }
                  heading = trackInfoView.findViewById(R.id.year_heading);
                  ruler = trackInfoView.findViewById(R.id.year_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (ruler != null) ruler.setVisibility(View.VISIBLE);
                      if (textView != null) {
                          textView.setText(trackInfoYear);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (ruler != null) ruler.setVisibility(View.GONE);
                      if (textView != null) textView.setVisibility(View.GONE);
                  }
                  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (ruler != null) ruler.setVisibility(View.VISIBLE);
                      if (textView != null) {
                          textView.setText(trackInfoShoutcast);
                          textView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (ruler != null) ruler.setVisibility(View.GONE);
                      if (textView != null) textView.setVisibility(View.GONE);
                  }
                  heading = trackInfoView.findViewById(R.id.description_heading);
                  ruler = trackInfoView.findViewById(R.id.description_line);
                  textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (heading != null) heading.setVisibility(View.VISIBLE);
                      if (ruler != null) ruler.setVisibility(View.VISIBLE);
                      if (textView != null) {
                          textView.setText(trackInfoDescription);
                          textView.setVisibility(View.VISIBLE);

                          // Restore the previous scroll position.
                          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                          if (scrollView != null) {
                              // The scroll is posted so it runs after the dialog lays out its
                              // text; scrolling earlier would be clamped to the height before
                              // layout.
                              scrollView.post(new Runnable() {
                                  @Override
                                  public final void run() {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                  }
                  else {
                      if (heading != null) heading.setVisibility(View.GONE);
                      if (ruler != null) ruler.setVisibility(View.GONE);
                      if (textView != null) textView.setVisibility(View.GONE);
                  }
              }
              break;

          case Radio132099.DIALOG_GETTING_TRACK_INFO:
          {
              // Runs on every show of the progress dialog, including after recreation, and picks a
              // loader. Live streams query the stream by uri unless it matches lastBadHtml, which
              // shows empty info at once. Assets are read through a file descriptor, and other
              // items through a remote task.
              AudioItem audioItem = pendingTrackItem;
              if (audioItem != null) {
                  boolean isOnline = audioItem.type.isLiveStream();
                  if (isOnline) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoLoader = loader;
                        loader.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                  }
                  else {
                      pendingTrackItem = audioItem;
                      LoadInfoCallback callback = new LoadInfoCallback(this, audioItem);

                      // Kick off the data loading task.
                      if (audioItem.isAsset()) {
                          AssetInfoTask loader = new AssetInfoTask(callback);
                          trackInfoLoader = loader;

                          try {
                              String filePath = audioItem.uri;
                              // The asset path is the list folder, a slash and the item uri; for a
                              // folder F and uri a.mp3, the file opened is F/a.mp3. An empty
                              // folder leaves the uri alone.
                              String folderName = playlist != null ? playlist.folder
                                  : "Radio132099/radio_playlist_516165_504518_132099";
                              if (folderName != null && !"".equals(folderName)) {
                                  filePath = folderName + "/" + filePath;
                              }
                              AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                              loader.execute(new AssetFileDescriptor[]{afd});
                          }
                          catch (IOException e) {
                              e.printStackTrace();

                              // A missing asset clears the fetch state and posts the failure
                              // message on the main thread.
                              trackInfoLoader = null;
                              pendingTrackItem = null;

                              // Use the main loop to display error messages.
                              if (handler != null) {
                                  handler.post(new AssetLoadFailure(this, audioItem));
                              }
                          }
                      }
                      else {
                          RemoteInfoTask loader = new RemoteInfoTask(callback);
                          trackInfoLoader = loader;
                          loader.execute(new String[]{audioItem.uri});
                      }
                  }
              }
              else {
                  // Use the main loop to display messages.
                  if (handler != null) {
                      // With no pending item there is nothing to fetch, so an error message is
                      // posted.
                      handler.post(new TrackInfoErrorRunnable(this));
                  }
              }
              break;
          }
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {

    // The request codes are the context group ids passed to requestPermissions. A denial, or an
    // empty result when the request was interrupted, does nothing, and the pending values are
    // cleared in every case.
    switch (requestCode) {
      case CONTEXT_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_ALARM_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtoneOfType(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionType = -1;
    pendingPermissionArg = -1;
  }

  @Override
  protected void onRestart() {
      super.onRestart();

      // Expandable lists are refreshed on return: an EXPANDED status asks for a new expansion, and
      // a SAVED status reloads the file within the normal age limit. Other statuses do nothing.
      if (playlistExpandable) {
          AdManager.resume();

          PlaylistStatus status = Radio132099_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
              return;
          }
          if (status == PlaylistStatus.SAVED) {
              // Refresh without expanding, using the default time limit.
              refreshPlaylist(MAX_PLAYLIST_AGE);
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
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saved under the same keys that onCreate reads back; the pending item is written only when
      // a fetch is under way.
      if (pendingTrackItem != null) {
          outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is saved and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
              trackInfoScrollY = scrollView.getScrollY();
              outState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
      super.onStart();

      // Re-read on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Keep the service from being bound twice to this activity.
      if (!serviceBound && !bindRequested) {
            bindRequested = true;

          Intent bindIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
          bindIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

          bindService(
              bindIntent,
              serviceConnection,
              Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only while its field is null; onStop unregisters and clears
      // them, so each start registers them exactly once.
      if (audioServiceReceiver == null) {
          IntentFilter playbackStatusFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
          playbackStatusFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
          playbackStatusFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
          playbackStatusFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
          playbackStatusFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
          playbackStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, playbackStatusFilter);
      }

      // Listen for ringtone changes.
      if (setRingtoneReceiver == null) {
          IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
          ringtoneFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
          ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }

      // Listen for playlist manager events.
      if (playlistManagerReceiver == null) {
          IntentFilter playlistFilter = new IntentFilter("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistFilter.addAction("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistFilter.addAction("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistFilter.addAction("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistFilter.addAction("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.ERROR");
          playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }

      // Refreshes the controls from the service reference kept from an earlier connection, if any;
      // a new connection refreshes them again in onServiceConnected.
      updatePlaybackUi();
  }

  @Override
  protected void onStop() {
      super.onStop();

      // Persist any dynamic playlist data for a later restart.
      if (playlistExpandable) {
            // An expandable list is saved when leaving the screen, unless the manager is already
            // saving.
            if (!Radio132099_PlaylistManager.isBusySaving(this)) {
                 savePlaylist();
             }
      }

      if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }

      // Disconnect from the service without stopping it.
      if (serviceBound || bindRequested) {
          // Unbinding also covers a bind that has not connected yet. The service keeps running if
          // it was started with startService.
          unbindService(serviceConnection);
          serviceBound = false;
          bindRequested = false;
      }

      // Receivers.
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

      // Cached views are dropped so they are looked up again; a null title view also makes
      // updatePlaybackUi rewrite the title.
      trackTitleView = null;
      seekBar = null;

      // Blinking and progress updates stop while the screen is away; the next start resumes them.
      resumeTimeDisplay();
      if (timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressRunnable);
      }

      // The spinner is removed and a pending spinner request is dropped.
      hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      // Change the overall color of the player's control display.
      if (backgroundColor != -1) {
          toolbarColor = backgroundColor;
          LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
          if (layout != null) {
              layout.setBackgroundColor(toolbarColor);
          }
      }
      applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
      // The main audio layout; onCreate looks up the controls stub and the list in it.
      setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
              // No action yet
          }
          else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
              // No action yet
          }
      }
  }

  /**
   * Handles playlist manager broadcasts: a loaded or expanded list replaces this activity's list,
   * a missing saved list triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          boolean shouldSync = false;

          // shouldSync is decided before the list is replaced: the service gets the new list only
          // if it had none or was playing our old one.
          if ("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // Make sure the playlists match before setting a new list.
              if (audioService != null
                  && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSameAs(playlist))) {
                  shouldSync = true;
              }

              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
              Playlist.ShuffleMode playlistMode = getPlaylistShuffleMode();

              Playlist serviceList = Radio132099_PlaylistManager.getSharedPlaylist();
              if (serviceList != null) {
                  // The manager's list is adopted with repeat OFF and the saved shuffle mode,
                  // synced with the service, shown, and saved back to the file.
                  playlist = serviceList;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = playlistMode;

                  syncServicePlaylist(playlist);

                  setupRecyclerAdapter();

                  savePlaylist();

                  // If there is an active service then initialize the playlist.
                  if (shouldSync) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }

                  updatePlaybackUi();

                  // A paused session of this list is shown by a blinking time, as in
                  // onServiceConnected.
                  if (audioService != null && isPlaylistActive()
                      && audioService.getState() == AudioService.PlaybackState.Paused) {
                      pauseTimeDisplay();
                  }
              }
              return;
          }
          if ("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              // Do the fallback sequence when there is no saved list yet.
              expandPlaylist();
              return;
          }
          if ("com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              // Make sure the playlists match before setting a new list.
              if (audioService != null
                  && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSameAs(playlist))) {
                  shouldSync = true;
              }

              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
              Playlist.ShuffleMode playlistMode = getPlaylistShuffleMode();

              Playlist serviceList = Radio132099_PlaylistManager.getSharedPlaylist();
              if (serviceList != null) {
                  // Same adoption as for a loaded list, without the save, because expandPlaylist
                  // already asked the manager to save.
                  playlist = serviceList;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = playlistMode;

                  syncServicePlaylist(playlist);

                  setupRecyclerAdapter();

                  if (shouldSync) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }
              }
              hideRefreshProgress();
              return;
          }
          if (!"com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.fenvetor.virginia.Radio132099.PlaylistManager.broadcast.ERROR".equals(action)) {
              // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
              // effect: it stops the spinner that expandPlaylist started.
              String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
              if (status != null) {
                  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                  switch (playlistStatus) {
                      case ERROR_SAVING:
                      case ERROR_LOADING:
                          break;

                      case ERROR_EXPANDING:
                          hideRefreshProgress();
                          return;

                      default:
                          return;
                  }
              }
          }
      }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          /* no action yet */
      }
  }

  /**
   * Mirrors service broadcasts onto the controls, but only while the service plays this activity's
   * list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // Disable playback syncing if it's a different list.
          if (!isPlaylistActive()) return;

          if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
              String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
              intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

              // Preparing shows the pause button and zeroes the progress; Stopped resets the
              // progress and clears the title unless it shows no_track; Playing refreshes
              // everything; Paused leaves the position and starts blinking.
              AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
              switch (state) {
                case Preparing: // Enter as soon as the play button is pressed.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resumeTimeDisplay();

                    // Reset the progress when preparing to play.
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resumeTimeDisplay();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                      setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resumeTimeDisplay();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    pauseTimeDisplay();
                    // Leave the progress at the current position.
                    break;

                default:
                    break;
              }

              // Rows are redrawn after every state change so each row's play-state indicator
              // matches.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
          }
          // When the position changes, update the seek bar and the time text.
          else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
              if (seekBar != null) {
                  // A missing position extra counts as 0 and reads 0:00.
                  int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  String timeString = TimeFormatter.format(position);
                  setTimeText(timeString);
              }
              else {
                  int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                  String timeString = TimeFormatter.format(position);
                  setTimeText(timeString);
              }
          }
          else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              // An empty text becomes the no_track placeholder. A real text that arrives while the
              // service is stopped blanks the title instead, unless the title already shows the
              // placeholder.
              String message = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
              if (message != null && message.length() != 0) {
                  if ((audioService != null
                          && audioService.getState() == AudioService.PlaybackState.Stopped)
                      && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {

                      message = "";
                  }
              }
              else {
                  message = getString(R.string.no_track);
              }
              setTrackTitle(message);
          }
          else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
              // No action needed.
          }
          else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {

              // Show error messages.
              String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
              // Error messages from the service replace the track title.
              if (message != null) {
                  setTrackTitle(message);
              }
          }
      }
  }

  /**
   * Reconciles cache entries with the cache settings and the service's state in the background. It
   * returns true when any entry changed, and only then are the rows redrawn.
   */
  final class CacheSyncTask extends AsyncTask {
      Radio132099 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
          Playlist playlist = activity.playlist;
          boolean changed = false;

          if (playlist != null && activity.audioCacheService != null) {
              // keepOnWifi and shouldAutoQueue are read once per run, so changing either setting
              // while the task runs takes effect on the next run.
              boolean keepOnWifi = CacheSettings.isCacheEnabled();
              boolean shouldAutoQueue = CacheSettings.isAutoDownloadEnabled();

              if (activity.audioService != null) {
                  boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                  // When the service plays another list, currentSong is the empty item, so no row
                  // counts as current.
                  AudioItem currentSong = (isSamePlaylist) ?
                      activity.audioService.getCurrentItem() : AudioItem.empty();

                  int size = activity.playlist.size();
                  // The cancellation check between items makes cancel(true) from onStop end the
                  // loop early.
                  for (int i = 0; i < size && !isCancelled(); i++) {
                      AudioItem item = activity.playlist.getItem(i);
                      if (item != null) {
                          String url = item.uri;
                          boolean isCurrentSong = item.matches(currentSong);

                          if (activity.audioCacheService.isInCache(url)) {
                              // Repair download states and lock states if needed.
                              CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);

                              // A pinned entry keeps its pin only while caching is enabled and its
                              // file exists. An unpinned DOWNLOADED entry becomes pinned if so,
                              // otherwise it is reset to NONE.
                              if (cachedItem.pinned) {
                                  if (!(keepOnWifi && activity.cachedFileExists(cachedItem.fileName))) {
                                      activity.audioCacheService.setFlag(url, false);
                                      changed = true;
                                  }
                              }
                              else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                  if (keepOnWifi && activity.cachedFileExists(cachedItem.fileName)) {
                                      activity.audioCacheService.setFlag(url, true);
                                  }
                                  else {
                                      activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                  }
                                  changed = true;
                              }

                              CacheItem.CacheState state = cachedItem.state;
                              // With auto download on, queued entries for downloadable, non-live
                              // items are started. Entries still marked PLAYING or STREAMING that
                              // are not the service's current track are set to STOPPED.
                              if (shouldAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                                      activity.audioCacheService.startDownload(item.uri);
                                  }
                              }
                              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                  && (!isSamePlaylist || !isCurrentSong)) {
                                  activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                  changed = true;
                              }
                          }

                          // The current track's entry follows the service: STREAMING or PLAYING
                          // while playing, depending on isStreaming, PAUSED while paused; in any
                          // other state the entry is left as it is.
                          if (isSamePlaylist && isCurrentSong) {
                              // Reconcile the music service state with audio cache status.
                              CacheItem.CacheState newState;

                              if (activity.audioService.isPlaying()) {
                                  newState = (activity.audioService.isStreaming()) ?
                                      CacheItem.CacheState.STREAMING :
                                      CacheItem.CacheState.PLAYING;
                              }
                              else {
                                  if (!activity.audioService.isPaused()) {
                                      continue;
                                  }
                                  newState = CacheItem.CacheState.PAUSED;
                              }

                              activity.audioCacheService.setState(url, newState);
                              changed = true;
                          }
                      }
                  }
              }
              else {    // if service is not available
                  // Without a service only the pin and download repairs run. Pinned entries that
                  // still qualify, and unpinned entries that are not DOWNLOADED, are skipped
                  // without counting as changes.
                  int size = activity.playlist.size();
                  for (int i = 0; i < size && !isCancelled(); i++) {
                      AudioItem item = activity.playlist.getItem(i);
                      if (item != null) {
                          String url = item.uri;

                          if (activity.audioCacheService.isInCache(url)) {
                              // Repair download states and lock states if needed.
                              CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);

                              if (cachedItem.pinned) {
                                  if (keepOnWifi && activity.cachedFileExists(cachedItem.fileName)) {
                                      continue;
                                  }
                                  activity.audioCacheService.setFlag(url, false);
                              }
                              else {
                                  if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                      continue;
                                  }
                                  if (keepOnWifi && activity.cachedFileExists(cachedItem.fileName)) {
                                      activity.audioCacheService.setFlag(url, true);
                                  }
                                  else {
                                      activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                  }
                              }
                              changed = true;
                          }
                      }
                  }
              }
          }

          return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
          Boolean dirty = (Boolean) result;

          // Runs on the main thread; rows are redrawn only when the task was not cancelled and
          // reported a change.
          if (!isCancelled() && dirty && activity.recyclerView != null) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
          }
      }
  }
}
