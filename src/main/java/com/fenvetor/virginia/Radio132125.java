/*
 * Plays a list of audio tracks, mostly radio streams, with play, pause and stop controls, and
 * offers per-track context actions for ringtones, sharing, track info and the download cache. The
 * playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded or expanded by Radio132125_PlaylistManager, which answers through local broadcasts.
 * onStart binds to AudioService and registers the broadcast receivers, and onStop undoes both.
 * Commands reach the service as startService intents, and its state changes come back through
 * AudioServiceReceiver. The playlist field and the audioService reference are shared by all these
 * paths. A pending autoplay is consumed by whichever of onServiceConnected or refreshList first
 * finds both of them set.
 */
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

/**
 * Serves as its own click, row click and row context-menu listener; refreshList passes this as
 * those listeners when it creates the PlaylistAdapter.
 */
public class Radio132125 extends AndromoActivity
			 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
   * using the "material" key.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * Set only by onToolbarSwatchReady, and only when the swatch gives a colour other than -1; it
   * becomes the background of the music controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved under "StatusText" so a recreated activity shows
   * the same title, and the stop handlers compare it with the no_track string to decide whether to
   * blank the title.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks for
   * null first, because commands can arrive before the binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection. When audioCacheService is null, the cache menu actions send intents to
   * AudioCacheService instead of calling it directly.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop, so a running sync never outlives the visible activity.
   */
  private Radio132125.CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position from it.
   */
  private View trackInfoView;

  /**
   * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState saves them,
   * onCreate restores them, and onPrepareDialog shows each section only when its text is
   * non-empty.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null from the context menu choice until a result,
   * a failure or a cancel, and it is saved as a parcelable so a recreated activity restarts the
   * fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * Fetch started by onPrepareDialog. Cancelling the progress dialog or destroying the activity
   * cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * hasNewHtml compares a stream uri with this value; a matching uri skips the network fetch and
   * shows the track info at once. It is saved and restored with the instance state.
   */
  volatile String lastHtml;

  /**
   * True when the resource arrays must be expanded by the playlist manager. It decides whether
   * onCreate and onRestart load or expand the list and whether onStop saves it, and it survives
   * recreation through the instance state.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from a notification. It asks to start track 0
   * once both the playlist and the service exist, and it is cleared after one attempt.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item. It is null until the menu is built, or when needRefresh removed the item.
   * refreshAnimating records a spinner request made while the item did not exist, so
   * onCreateOptionsMenu can replay it.
   */
  private MenuItem refreshItem;
  private boolean refreshAnimating;
  /**
   * Keeps the refresh action in the menu. onCreate sets it for expandable playlists, and the
   * instance state carries it across recreation.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog should be visible. The OK button and cancel clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by the adapter. The playlist manager broadcasts replace it, and
   * onServiceConnected swaps in the service's own object when both describe the same list, so the
   * index and state seen here are the service's.
   */
  private Playlist playlist;
  private PlaylistLoader pendingCacheLoader;
  /**
   * These views are looked up lazily and cached. onStop clears trackTitleView and progressBar so
   * they are looked up again after a restart.
   */
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means no value yet. onCreate fills it from AppInfo.getAppNameResId, and the share actions
   * pass it to AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * permissionRequestCode holds one of the PERMISSION_REQUEST_* codes and pendingRingtoneType
   * holds the track position, despite its name. Both are -1 when no ringtone request is pending,
   * and every outcome (grant, refusal, cancel) resets them.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Replaced in onStart by the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Defaults until applyToolbarColors derives both from the toolbar theme or the accent colour.
   */
  private int iconColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;

  /**
   * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do not
   * bind twice before the connection arrives. onStop unbinds if either flag is set and then resets
   * both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * With these values only the share entries are added to the context menu; the ringtone,
   * notification and alarm handlers check the same flags and do nothing when they are off.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Toggled on each blink tick, so the time text alternates between visible and invisible while
   * playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted through it can safely touch
   * dialogs and views.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh creation. -1
   * means none. It takes precedence over autoPlayPending and is consumed once.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binding requested by onStart or playTrack, and reconciles this
   * screen's playlist with the one the service already holds.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder exposes the service through serviceRef; the checks below allow for its result
      // being null.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Does nothing unless the service holds this screen's list, so a service playing another
      // screen's list leaves the controls untouched.
      updateNowPlayingUi();

      if (audioService != null)
      {
        // A paused service restarts the blinking time display after the screen comes back.
        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkTimer != null)
            blinkTimer.start();
        }
      }

      // There are three cases. A service with no list or an empty list receives this playlist. A
      // service holding the same list lends its object to this screen, so the current index and
      // state match. A service holding a different list is left alone.
      if (playlist != null && audioService != null)
      {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0)
        {
          // register the current playlist with the AudioService
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(p))
        {
          // replace playlist with the one in the AudioService
          playlist = p;

          audioService.playerType = 3;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(p);
        }

        // Autoplay must never interrupt other audio. It runs only when the service is stopped, or
        // when it is paused on a different list. For example, a service paused on this same list
        // keeps its paused track.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // The explicit track index wins over the generic autoplay. Both flags are cleared whether
        // or not playback started, so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay)
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService binding. On connect it points the service at the shared cache
   * file and then loads this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio132125_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Drops any loader waiting on the cache service, because the binding it needed is gone.
      pendingCacheLoader = null;
    }
  };

  /**
   * Blinks the elapsed time while paused. It is started on the Paused state or when a paused
   * service reconnects, and stopped on Playing, Stopped, Preparing and onStop, which also force
   * the view visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second. It reschedules itself only while the service is
   * playing, so the chain ends by itself on pause or stop. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
        return;

      if (progressBar != null)
      {
        int pos = audioService.getPosition();
        if (pos != -1)
        {
          progressBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else
        {
          progressBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        // The next tick is posted on the same view that shows the time, so removeCallbacks on that
        // view in updateNowPlayingUi and onStop ends the chain.
        if (audioService.isPlaying())
          progressBar.postDelayed(progressUpdater, 1000);
      }
      else
      {
        int pos = audioService.getPosition();
        if (pos != -1)
          setCurrentTimeText(TimeFormatter.format(pos));
        else
          setCurrentTimeText("0:00");

        if (audioService.isPlaying())
          currentTimeView.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With
   * showsUri, a space and the uri follow. With no title, only the uri is used. With neither, the
   * result is empty.
   */
  private String buildListeningToText(AudioItem audioItem)
  {
    String songInfo = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        songInfo = title;

        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          songInfo += " (";
          if (hasArtist)
          {
            songInfo += artist;
            if (hasAlbum)
            {
              songInfo += ", ";
              songInfo += album;
              if (hasYear)
              {
                songInfo += ", ";
                songInfo += year;
              }
            }
            else if (hasYear)
            {
              songInfo += ", ";
              songInfo += year;
            }
          }
          else if (hasAlbum)
          {
            songInfo += album;
            if (hasYear)
            {
              songInfo += ", ";
              songInfo += year;
            }
          }
          else if (hasYear)
          {
            songInfo += year;
          }
          songInfo += ")";
        }
        // The uri is appended only after a title was found, and only when the item reports it as
        // shareable. For example, "Song (A, 1999)" with shareable uri u becomes "Song (A, 1999)
        // u".
        if (audioItem.hasShareableUri())
        {
          if (songInfo.length() > 0)
            songInfo += " ";

          songInfo += audioItem.uri;
        }
      }
      else
      {
        // An item with no title falls back to its uri without the shareable check. An empty uri
        // leaves songInfo empty.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
          songInfo = audioItem.uri;
      }
    }

    // Returns "" rather than the bare format string, so callers can substitute the app name.
    return songInfo.length() > 0 ? getString(R.string.listening_to, songInfo) : "";
  }

  /**
   * Takes the PERMISSION_REQUEST_* code and a track position. Without storage write permission it
   * requests it, after a rationale dialog when the platform asks for one, using the code as the
   * request code so onRequestPermissionsResult can map it back. With the permission it sets the
   * sound at once.
   */
  private void setRingtoneWithPermission(int ringtoneType, final int pos)
  {
    permissionRequestCode = ringtoneType;
    pendingRingtoneType = pos;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The stored code doubles as the request code, so the result arrives in the matching
              // case of onRequestPermissionsResult.
              ActivityCompat.requestPermissions(Radio132125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              // Refusing or dismissing the rationale abandons the request, so no later result can
              // act on a stale position.
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            default:
              permissionRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }

        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(android.content.DialogInterface dialogInterface)
          {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      }
      else
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
    }
    else
    {
      // permission already granted
      switch (ringtoneType)
      {
      // Maps each code to its RingtoneManager type. Any other code sets nothing, but the pending
      // values are still reset below.
      case PERMISSION_REQUEST_RINGTONE:
        setRingtoneFromTrack(pos, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        setRingtoneFromTrack(pos, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_ALARM_SOUND:
        setRingtoneFromTrack(pos, RingtoneManager.TYPE_ALARM);
        break;
      }

      permissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON if it is not older than
   * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent i = new Intent("com.fenvetor.virginia.Radio132125.PlaylistManager.action.LOAD", null, this, Radio132125_PlaylistManager.class);
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132125_playlist.json");
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * Clears the fetch state at once, then on the main thread closes the progress dialog, fills the
   * track info fields and opens the info dialog. The stream-info branch is taken only for a
   * non-null object that is not the shared empty marker.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo)
  {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_PROGRESS);

          String streamString;
          // ShoutcastInfo.empty() is a shared marker compared by identity, meaning no stream data.
          if (streamInfo != null && streamInfo != ShoutcastInfo.empty())
          {
            String newline = System.getProperty("line.separator");

            // The live song title is added under the item title after a blank line. For example,
            // item "Station" and song "Tune" give "Station", an empty line, then "Tune". An empty
            // song title leaves just the item title.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + streamInfo.getSongTitle() : audioItem.title;

            // A non-zero status counts as online. The five statistics lines are joined with the
            // platform line separator.
            String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            streamString = status + newline + listeners + newline + peak + newline + max + newline + bitrate;
          }
          else
          {
            trackInfoTitle = audioItem.title;
            streamString = "";
          }

          trackInfoShoutcast = streamString;
          // This path never has artist, album or year, so emptying them makes onPrepareDialog hide
          // those sections instead of showing values left from an earlier item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          final String html = audioItem.uri;
          hasNewHtml(html);
        }
      });
    }
  }

  /** Ends the lookup once its result shows: no task runs and no item waits. */
  void clearTrackInfo()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** New track info opens scrolled to the top. */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /** Nothing else is to be done before the track info dialog shows. */
  void prepareTrackInfoDialog()
  {
  }

  /**
   * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may be
   * a different object. It stores the mode under "PLAYLIST_MODE", where getPlaylistMode looks
   * first. A null or empty message updates silently.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;

    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null)
      p.shuffleMode = shuffleMode;

    // save the setting
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored as the enum name, so getPlaylistMode can rebuild it with valueOf.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Applies the repeat mode to the service and to this screen's playlist, and stores it under
   * "REPEAT_MODE". Like setPlaylistMode, it shows a toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    // save the setting
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant. Dismissing
   * with back reaches only the cancel listener, so callers must reset their state in both.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playback is running and the
   * service holds this list. For example, a service playing another screen's list leaves play
   * visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean playingCurrentList = playing && isPlaylistPlaying();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(playingCurrentList ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(playingCurrentList ? View.VISIBLE : View.GONE);
  }

  /**
   * True only for a non-null value different from lastHtml; a null value always gives false.
   */
  private boolean hasNewHtml(String html)
  {
    boolean hasNewHtml = html != null && !html.equals(lastHtml);
    return hasNewHtml;
  }

  /**
   * Stores the code and position, then offers to open the system screen where the user can let
   * this package write settings. That screen returns to onActivityResult with SETTINGS_REQUEST,
   * which continues with the storage permission step.
   */
  private void requestWriteSettingsPermission(int ringtoneType, final int pos)
  {
    permissionRequestCode = ringtoneType;
    pendingRingtoneType = pos;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri makes the settings screen open on this app's own entry.
            i.setData(Uri.parse("package:com.fenvetor.virginia"));
            startActivityForResult(i, SETTINGS_REQUEST);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
            break;

          default:
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
            break;
        }
      }

    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(android.content.DialogInterface dialogInterface)
      {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  // brings the service's playlist position and state over to the given playlist
  private void syncWithServicePlaylist(Playlist pl)
  {
    // Without a service or a list there is nothing to reconcile, and the service is not touched.
    if (audioService != null && pl != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service's list equals this screen's current playlist, only the playback state is
        // copied. If it describes another list, the method returns before handing pl to the
        // service, so unrelated audio keeps its list.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(pl))
            return;

          // retrieve the current track position
          int position = servicePlaylist.getCurrentIndex();

          // if the track moved
          if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
          {
            // try to find the current one
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              position = pl.indexOf(currentItem);
              if (position == -1)
                position = pl.indexOfUri(currentItem.uri);
            }
            else
              position = -1;
          }

          // if it is in the list, set its position
          if (pl.isValidIndex(position))
            pl.setCurrentIndex(position);
        }

        pl.playbackState = audioService.getState();
      }
      // Reached when the service had no list, or when its list matched; either way the service now
      // works on pl.
      audioService.setPlaylist(pl);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and the
   * Toast shown again.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(Radio132125.this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means no accent colour, so the icon colour comes from the text colour of the toolbar theme,
   * when that theme exists. The icon colour is then applied to the play, pause and stop icons and
   * to both text views.
   */
  private void applyToolbarColors(int accentColor)
  {
    if (accentColor == -1)
    {
      // take the icon color from the toolbar theme
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
    }
    else
      iconColor = accentColor;

    tintColor = iconColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView trackView = (TextView)findViewById(R.id.track_title);
    if (trackView != null)
      trackView.setTextColor(iconColor);

    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(iconColor);

    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Needs mounted external storage. Live streams are refused, and so is the ringtone type on
   * devices without telephony. Otherwise the item, its folder and the type go to
   * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
   */
  private void setRingtoneFromTrack(int pos, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      AudioItem audioItem = null;
      // A local copy, so the field cannot change between the index check and the item lookup.
      Playlist playlist = this.playlist;
      if (playlist != null)
      {
        if (playlist.isValidIndex(pos))
          audioItem = playlist.getItem(pos);
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the view up lazily; with no such view in the layout the text is dropped.
   */
  private void setCurrentTimeText(String str)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(str);
  }

  /**
   * Marks pos as current, hands this playlist to the service and sends a play intent for that
   * index. Nothing happens if the adapter has no item there or the service is not yet bound. Binds
   * with the same intent when no binding exists yet.
   */
  private void playTrack(int pos)
  {
    if (playlist != null)
      playlist.setCurrentIndex(pos);

    // recyclerView is set in onCreate, so this relies on playTrack being called only after
    // onCreate.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", pos);

        startService(playIntent);

        // updateNowPlayingUi sets the title only when this view is null, so clearing it makes the
        // new track's title appear.
        trackTitleView = null;

        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        else
          updateNowPlayingUi();
      }
    }
  }

  /**
   * Records the text in statusText, which is saved with the instance state and checked by the stop
   * handlers.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Accepts only the three RingtoneManager types used in this class and throws for any other
   * value.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes an empty playlist template (folder, source, saved shuffle mode, repeat off, id set
   * to this class name) as the manager's current playlist. It then asks the manager to expand the
   * resource arrays into it and save the result as JSON. The spinner started here stops on
   * PLAYLIST_EXPANDED or on ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent i = new Intent("com.fenvetor.virginia.Radio132125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132125_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio132125/radio_playlist_516165_504518_132125";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio132125_PlaylistManager.setCurrentPlaylist(builder.build());

    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132125_track_files);
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132125_track_titles);
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132125_track_descriptions);
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132125_track_types);

    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132125_playlist.json");
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(i);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the row saved
   * by savePlaybackState, then runs the same autoplay decision as onServiceConnected when the
   * service is already bound.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132125));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // retrieve the first visible item from the shared preferences
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      // Defaults to row 0 when nothing was saved yet.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        Playlist p = audioService.getPlaylist();
        boolean isSameList = playlist.isSameAs(p);

        // play the pending track
        if (audioService.isStopped())
          playTrack(autoPlayTrack);
        else if (audioService.isPaused() && !isSameList)
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
      }
      else
      {
        // With no pending autoplay nothing more is done; autoPlayPending is already false here.
        if (!autoPlayPending)
          return;

        Playlist p = audioService.getPlaylist();
        boolean isSameList = playlist.isSameAs(p);

        if (audioService.isStopped())
          playTrack(0);
        else if (audioService.isPaused() && !isSameList)
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Named preferences shared under the AudioActivity key hold the shuffle and repeat settings. The
   * activity's own getPreferences store holds the list position and playback state.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Lookup order: saved preference, this playlist, the service, then SEQUENTIAL. A stored name
   * that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode r = null;

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      String saved = preferences.getString("PLAYLIST_MODE", null);
      if (saved != null)
        r = Playlist.ShuffleMode.valueOf(saved);
    }

    if (r == null)
    {
      if (playlist != null)
        r = playlist.shuffleMode;
      else if (audioService != null)
        r = audioService.getShuffleMode();
      else
        r = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return r;
  }

  /**
   * Saves the first fully visible row (0 if none is fully visible) and, when a playlist exists,
   * its playback state name and current index. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor != null)
        {
          preferencesEditor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
    }
  }

  /**
   * Despite the name, this tests only that the service holds a list the same as this one, whatever
   * its playback state; most UI updates are gated on it.
   */
  private boolean isPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M apps need no special permission to write system settings, so this returns
   * true there.
   */
  private boolean canWriteSettings()
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      return android.provider.Settings.System.canWrite(this);
    else
      return true;
  }

  /**
   * Also returns true when no TelephonyManager is available, so only a device that reports no
   * phone type is treated as lacking telephony.
   */
  private boolean isPhoneDevice()
  {
    TelephonyManager m = (TelephonyManager)getSystemService("phone");
    return m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows the progress spinner in place of the refresh item. Before the menu exists it only
   * records the request, and onCreateOptionsMenu replays it.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      refreshAnimating = false;
    }
    else
      refreshAnimating = true;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);
    refreshAnimating = false;
  }

  /**
   * Returns early unless the service holds this list. The remove-then-post pair keeps exactly one
   * progress chain running, even if this method runs several times while playing.
   */
  private void updateNowPlayingUi()
  {
    if (audioService == null || !isPlaylistPlaying())
      return;

    if (audioService.hasTrack())
    {
      if (trackTitleView == null)
        setTrackTitle(audioService.getNowPlayingText());

      int pos = audioService.getPosition();
      if (pos != -1)
        setCurrentTimeText(TimeFormatter.format(pos));
      else
        setCurrentTimeText("0:00");

      if (audioService.isPlaying() && currentTimeView != null)
      {
        currentTimeView.removeCallbacks(progressUpdater);
        currentTimeView.postDelayed(progressUpdater, 1000);
      }
    }
    else
      setCurrentTimeText("0:00");

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Publishes this playlist as the manager's current one and asks the manager to write it to the
   * JSON file that loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent i = new Intent("com.fenvetor.virginia.Radio132125.PlaylistManager.action.SAVE", null, this, Radio132125_PlaylistManager.class);
    i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132125_playlist.json");
    Radio132125_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  /**
   * A negative position, such as a row with no adapter position, is ignored.
   */
  @Override
  public final void onItemClick(int pos)
  {
    if (pos < 0)
      return;

    playTrack(pos);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id carries the row position and its group id carries the action, which
   * onContextItemSelected decodes. The track info entry needs a real item, while the other entries
   * depend only on the flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneMenuEnabled && isPhoneDevice())
        menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio132125_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Names of the activities that count as this screen's parents come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * On return from the write-settings screen the result code is not used; canWriteSettings is
   * checked directly. If access was granted and a request is still pending, it continues to the
   * storage permission step, and otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == SETTINGS_REQUEST)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingRingtoneType != -1)
          setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
      }
      else
      {
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play, pause and stop become service intents. Previous and next go to the service only when it
   * holds this list. Otherwise they just move this playlist's current index and redraw the rows,
   * without starting playback.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;

    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // The service is handed this list before the play intent, so the index below refers to the
        // right list. With no playlist, index 0 is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlaylistPlaying())
      {
        Intent replayIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(replayIntent);
      }
      else
      {
        if (playlist != null)
        {
          // step to the previous track without starting playback
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(skipIntent);
      }
      else
      {
        if (playlist != null)
        {
          // step to the next track without starting playback
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, reading the current mode the same way
      // getPlaylistMode does, and shows a toast that names the new mode.
      Playlist.ShuffleMode sh = getPlaylistMode();
      if (sh == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle starts
      // from OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * The item id is the row position and the group id is the action, as set up in
   * onCreateItemContextMenu. Unknown groups and a position of -1 go to the superclass. Every known
   * group reports the item as handled, even when its action did nothing.
   */
  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item)
  {
    final int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    Intent intent;
    int id = item.getGroupId();
    switch (id)
    {
    default:
      return super.onContextItemSelected(item);

    // Without write-settings access the system screen is offered first. onActivityResult then
    // resumes with the same code and position.
    case MENU_SET_RINGTONE:
      if (ringtoneMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
        else
          requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
        return true;
      }
      break;

    case MENU_SET_NOTIFICATION_SOUND:
      if (notificationMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
        else
          requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
        return true;
      }
      break;

    case MENU_SET_ALARM_SOUND:
      if (alarmMenuEnabled)
      {
        if (canWriteSettings())
          setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
        else
          requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
        return true;
      }
      break;

    // Shares the text built by buildListeningToText, falling back to the app name when that text
    // is empty. A missing playlist or item shows an error toast instead.
    case MENU_SHARE:
      if (shareMenuEnabled)
      {
        intent = null;

        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            String songInfo = buildListeningToText(audioItem);
            if (songInfo.length() == 0)
              songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;

    // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
    // fetch.
    case MENU_TRACK_INFO:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          showDialog(DIALOG_PROGRESS);
        }
      }
      break;

    // Downloads a file track and asks for it to play afterwards. The play intent carries the
    // index, player type, playlist id, manager action prefix and title, plus a PendingIntent that
    // loads the saved playlist JSON. Each PendingIntent gets its own request code from
    // RequestCodes.next(), so the two do not collide.
    case MENU_CACHE_DOWNLOAD:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          // get an ID unique to the PendingIntent
          int playActionId = RequestCodes.next();

          Playlist p = playlist;
          String title = audioItem.title;

          Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
          autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
          autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
          if (p != null)
            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", p.id);

          autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132125_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
          Intent loadIntent = Radio132125_PlaylistManager.createLoadIntent(this, "Radio132125_playlist.json");
          autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playActionId, autoPlayIntent, 0);
          if (autoPlayPendingIntent != null)
          {
            // A bound cache service is called directly. Otherwise the same request goes out as a
            // DOWNLOAD intent, which carries the autoplay flag and the PendingIntent as extras.
            if (audioCacheService != null)
              audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
            else
            {
              Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
          else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;

    // Starts a download without autoplay, again calling the bound service or falling back to an
    // intent. Live streams and non-downloadable items are skipped.
    case MENU_CACHE_DOWNLOAD_START:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          if (audioCacheService != null)
            audioCacheService.startDownload(audioItem.uri);
          else
          {
            Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;

    // Cancelling needs the bound cache service; without it nothing happens.
    case MENU_CACHE_DOWNLOAD_CANCEL:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
      }
      break;

    case MENU_PLAY_TRACK:
    case MENU_PLAY_CURRENT_TRACK:
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
      break;

    // Pause and stop act only when this row is the current track of the list the service holds, so
    // choosing them on another row cannot interrupt playback.
    case MENU_STREAM_PAUSE:
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
      break;

    case MENU_STREAM_STOP:
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
      {
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      break;

    // Resets the service only when this row is its current track in this list. In both cases the
    // cache progress for the uri is set to 0, and the rows are redrawn when anything changed.
    // Without a cache service, a row that is not current is left alone.
    case MENU_REMOVE_PLAYBACK_POSITION:
      if (playlist != null && audioService != null)
      {
        boolean needReload = false;

        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          // remove the position
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.reset();

          if (audioCacheService != null)
            audioCacheService.setProgress2(playlist.getUri(position), 0);

          needReload = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress2(playlist.getUri(position), 0);
          needReload = true;
        }

        if (needReload)
        {
          // reload the entire display
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;

    // Deletes the cached file through the bound service, or sends a DELETE intent to
    // AudioCacheService when it is not bound.
    case MENU_CACHE_REMOVE:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          if (audioCacheService != null)
            audioCacheService.deleteCached(audioItem.uri);
          else
          {
            Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
      }
      break;
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio132125_activity_title);

    // Inflates the radio controls in place of the stub. Setting the inflated id to NO_ID keeps the
    // layout's own ids, so findViewById can find play, pause and stop.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // The layout must contain R.id.recycler; the following calls dereference it without a check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Runs only while the value is still the -1 default.
    if (accentColor == -1)
      accentColor = AppInfo.getAppNameResId(this);

    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // A saved pending item means a fetch was running, so it counts as getting track info even
      // when the dialog flag is false.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text at once, before the service connects.
      if (statusText != null)
        setTrackTitle(statusText);

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      gettingTrackInfo = false;

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The autoplay extra is honoured only on a fresh creation, so a rotation does not restart a
      // track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
      fromNotification = false;

    // A launch from a notification returns to audio already playing, so no autoplay is requested.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the manager is already loading or expanding, no new request is made; its broadcast will
    // deliver the list. Expandability is computed here only on a fresh start, since otherwise it
    // was restored from the bundle.
    if (Radio132125_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio132125_track_types, R.array.Radio132125_track_files);
        needRefresh = playlistExpandable;
      }

      if (Radio132125_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    else
    {
      // An expandable list is loaded from the saved JSON. A list that needs no expansion is built
      // directly from the resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio132125_track_types, R.array.Radio132125_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;

        // load the saved playlist; accept any age when the activity is being restored with track info
        long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132125/radio_playlist_516165_504518_132125";
        builder = builder
          .addTracks(this, R.array.Radio132125_track_files, R.array.Radio132125_track_titles, R.array.Radio132125_track_descriptions, R.array.Radio132125_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        playlist = builder.build();
        refreshList();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // monitor rotation
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // -1 means no accent, so the first colours come from the toolbar theme; onToolbarSwatchReady
    // may recolour later.
    applyToolbarColors(-1);
  }

  /**
   * Builds the two managed dialogs. The track info dialog keeps its inflated view in
   * trackInfoView, and both of its exits clear showingTrackInfo so a recreation does not reopen
   * it. Cancelling the progress dialog also cancels a running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    default:
      return super.onCreateDialog(id);

    case DIALOG_TRACK_INFO: {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      return new AlertDialog.Builder(this)
        .setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();
    }

    case DIALOG_PROGRESS: {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Without a running task the cancel does nothing more, and the dialog closes by itself.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_PROGRESS);
          }
        }
      });
      return dialog;
    }
    }
  }

  /**
   * The share item is pinned to the toolbar, or removed when shareMenuVisible is false. The
   * refresh item is kept only when needRefresh is set, and any spinner requested before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the fetch and drops the service reference, so no later callback uses this destroyed
   * activity.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * The repeat items act only when a playlist exists. The shuffle items leave ret false, so after
   * updating the mode they also pass the item to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = false;
    switch (item.getItemId())
    {
    default:
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        ret = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        ret = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        ret = true;
      }
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    // Always shows the no-current-track toast and reports the item as handled.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      ret = true;
      break;

    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      ret = true;
      break;

    // Saves the list position first, so refreshList can scroll back to it after the expansion
    // rebuilds the adapter's playlist.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      ret = true;
      break;

    // Prefers the service's now-playing text, unless that is the no_track placeholder, plus a
    // shareable uri. Without a service track it falls back to the current playlist item, and then
    // to the app name.
    case R.id.share:
      String songInfo = "";
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getNowPlayingText();

        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          songInfo = getString(R.string.listening_to, title);

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri())
        {
          if (songInfo.length() > 0)
            songInfo += " ";

          songInfo += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        AudioItem audioItem = playlist.getCurrentItem();
        songInfo = buildListeningToText(audioItem);
      }

      if (songInfo.length() == 0)
        songInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
      startActivity(intent);
      ret = true;
      break;

    }

    if (!ret)
      return super.onOptionsItemSelected(item);

    return ret;
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();

    retainingInstance = false;
  }

  /**
   * For track info, each section (heading, divider line and text) is shown or hidden as one group,
   * depending on whether its text is non-empty. For the progress dialog, this is where the fetch
   * for pendingTrackItem starts.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;
        View topSection, bottomSection;
        boolean isVisible;

        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        topSection = trackInfoView.findViewById(R.id.artist_heading);
        bottomSection = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        isVisible = trackInfoArtist != null && trackInfoArtist.length() > 0;
        if (isVisible)
        {
          if (topSection != null)
            topSection.setVisibility(View.VISIBLE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (topSection != null)
            topSection.setVisibility(View.GONE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        topSection = trackInfoView.findViewById(R.id.album_heading);
        bottomSection = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        isVisible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
        if (isVisible)
        {
          if (topSection != null)
            topSection.setVisibility(View.VISIBLE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (topSection != null)
            topSection.setVisibility(View.GONE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        topSection = trackInfoView.findViewById(R.id.year_heading);
        bottomSection = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        isVisible = trackInfoYear != null && trackInfoYear.length() > 0;
        if (isVisible)
        {
          if (topSection != null)
            topSection.setVisibility(View.VISIBLE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (topSection != null)
            topSection.setVisibility(View.GONE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        topSection = trackInfoView.findViewById(R.id.shoutcast_heading);
        bottomSection = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        isVisible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
        if (isVisible)
        {
          if (topSection != null)
            topSection.setVisibility(View.VISIBLE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (topSection != null)
            topSection.setVisibility(View.GONE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        topSection = trackInfoView.findViewById(R.id.description_heading);
        bottomSection = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        isVisible = trackInfoDescription != null && trackInfoDescription.length() > 0;
        if (isVisible)
        {
          if (topSection != null)
            topSection.setVisibility(View.VISIBLE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // scroll the view
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posting the scroll lets the dialog lay out first; scrolling at once could be
              // clamped to an unmeasured height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (topSection != null)
            topSection.setVisibility(View.GONE);
          if (bottomSection != null)
            bottomSection.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_PROGRESS)
    {
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem == null)
      {
        // The dialog is removed through a post, not while it is still being prepared, and a toast
        // tells why.
        if (handler != null)
        {
          handler.post(new Radio132125ErrorRunnable(this));
        }
        return;
      }

      // A stream is fetched only when its uri differs from lastHtml; otherwise the info shows at
      // once with the empty stream-info marker.
      boolean isStream = audioItem.type.isLiveStream();
      if (isStream)
      {
        if (hasNewHtml(audioItem.uri))
        {
          pendingTrackItem = audioItem;

          StreamInfoTask streamTask = new StreamInfoTask(new Radio132125ResultListener(this, audioItem));
          trackInfoTask = streamTask;
          streamTask.execute(new String[]{audioItem.uri});
        }
        else
          showTrackInfo(audioItem, ShoutcastInfo.empty());
      }
      else
      {
        // Local assets and remote files use different fetch tasks, which share the same callback
        // for this item.
        pendingTrackItem = audioItem;

        TrackInfoCallback listener = new Radio132125TrackInfoCallback(this, audioItem);

        if (audioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;

          try
          {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.folder
                : "Radio132125/radio_playlist_516165_504518_132125";
            // With a folder the asset path is folder + "/" + uri, so folder "f" and uri "a.mp3"
            // give "f/a.mp3". An empty or null folder uses the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          }
          catch (IOException ex)
          {
            ex.printStackTrace();

            // If the asset cannot be opened, the pending fetch is dropped and the track info shows
            // the item's own title and description.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Radio132125TrackInfoRunnable(this, audioItem));
            }
          }
        }
        else
        {
          RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
          trackInfoTask = remoteTask;
          remoteTask.execute(new String[]{audioItem.uri});
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the stored permission code, and pendingRingtoneType holds the track
   * position. An empty grantResults array, which the platform gives when the request was
   * interrupted, counts as a refusal. The pending values are reset after every result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case PERMISSION_REQUEST_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
      break;
    case PERMISSION_REQUEST_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case PERMISSION_REQUEST_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    permissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * On return to an expandable list, a list only expanded so far is expanded again, and a saved
   * list is reloaded if not older than a day. Other manager states trigger nothing here.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio132125_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L); // 24h
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Records that the activity is being kept across a configuration change; onPause clears the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll position is read from the live dialog only while it is showing. Otherwise the last
   * known value is not written, and onCreate then restores it as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle b)
  {
    super.onSaveInstanceState(b);

    if (pendingTrackItem != null)
      b.putParcelable("GettingTrackInfo", pendingTrackItem);
    b.putString("LastBad7Html", lastHtml);

    b.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      // save the scroll position
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        b.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    b.putString("TrackInfoTitle", trackInfoTitle);
    b.putString("TrackInfoAlbum", trackInfoAlbum);
    b.putString("TrackInfoArtist", trackInfoArtist);
    b.putString("TrackInfoYear", trackInfoYear);
    b.putString("TrackInfoShoutcast", trackInfoShoutcast);
    b.putString("TrackInfoDescription", trackInfoDescription);

    b.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    b.putBoolean("NeedRefreshAction", needRefresh);

    b.putBoolean("PlaylistIsExpandable", playlistExpandable);

    b.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService unless a binding exists or is already requested. Each receiver is
   * registered only while its field is null, and onStop nulls the fields after unregistering so
   * the next start registers them again. The final call refreshes the controls when the service is
   * already bound.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bind to the service
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter1 = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
      filter1.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter1.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
      filter1.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
      filter1.addAction("com.fenvetor.virginia.broadcast.ERROR");
      filter1.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter2 = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter3 = new IntentFilter("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter3.addAction("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter3.addAction("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter3.addAction("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter3.addAction("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.ERROR");
      filter3.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
    }

    updateNowPlayingUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding it. Then it undoes
   * onStart: it unbinds, stops the blink, unregisters the receivers and stops the progress chain.
   * The cached title and seek bar views are dropped so they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio132125_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds any binding that was requested. Both flags reset so the next onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (blinkTimer != null)
      blinkTimer.stop();

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The blink's last tick may have hidden the time; progress updates resume on the next start.
    if (currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
      currentTimeView.removeCallbacks(progressUpdater);
    }

    trackTitleView = null;
    progressBar = null;
    stopRefreshAnimation();
  }

  /**
   * A toolbar colour of -1 leaves the controls' background unchanged. The accent colour, or -1,
   * then recolours the icons and text.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * audio_main must supply the ids looked up in onCreate, including the recycler and the music
   * controls stub.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action))
        ;
      else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action))
        ;
    }
  }

  /**
   * Handles the playlist manager's broadcasts. Loaded and expanded lists both replace this
   * screen's playlist, reset repeat to OFF and apply the saved shuffle mode before reconciling
   * with the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Evaluated against the old playlist before it is replaced. The new list goes to the
        // service only if the service had no list or was playing the old one.
        boolean p = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = getPlaylistMode();

        Playlist p2 = Radio132125_PlaylistManager.getCurrentPlaylist();
        if (p2 != null)
        {
          playlist = p2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshList();
          // A loaded list is written back at once, so the saved JSON matches the modes just
          // applied.
          savePlaylist();

          if (p)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          if (audioService != null)
          {
            // After a reload, a paused service restarts the blink, as it does on reconnect.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkTimer != null)
                blinkTimer.start();
            }
          }
        }
      }
      else if ("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        expandPlaylist();
      else if ("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean p = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = getPlaylistMode();

        Playlist p2 = Radio132125_PlaylistManager.getCurrentPlaylist();
        if (p2 != null)
        {
          playlist = p2;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshList();

          if (p)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops even when the manager published no list.
        stopRefreshAnimation();
      }
      else if ("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          ;
      else if ("com.fenvetor.virginia.Radio132125.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // The status extra must be a PlaylistStatus constant name, since valueOf throws on
          // anything else. Only an expansion error stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;

          case ERROR_LOADING:
            break;

          case ERROR_SAVING:
            break;

          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns AudioService broadcasts into UI updates. Every event is ignored while the service holds
   * another list, so another screen's playback cannot change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // ignore all events if the items listed are not the ones currently playing
      if (!isPlaylistPlaying())
        return;

      if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant; a missing or unknown name makes
        // valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState)
        {
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null)
            blinkTimer.start();
          break;

        case Playing:
          updateNowPlayingUi();
          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;

        case Stopped:
          // On stop the seek bar and time return to zero. The title is blanked unless it already
          // shows the no_track text.
          if (progressBar == null)
            progressBar = (SeekBar)findViewById(R.id.seekbar);
          if (progressBar != null)
            progressBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;

        // While preparing, the pause button already shows and the new track's title is taken from
        // the service, so the UI changes before audio starts.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          if (blinkTimer != null && currentTimeView != null)
          {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (progressBar != null)
            progressBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;

        default:
          break;
        }

        // update the playback status on the selected item
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action))
      {
        if (progressBar != null)
        {
          // A missing position extra counts as 0. The time text updates even when there is no seek
          // bar.
          int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
        // An empty title shows the no_track text. A non-empty title arriving after a stop is
        // blanked, keeping the stopped display cleared.
        if (nowPlaying == null || nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else
        {
          // keep the title cleared once playback has stopped
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Runs in the background and reconciles cache entries for every playlist track with the files on
   * disk and, when bound, with the service's playback. It returns whether any entry changed so
   * onPostExecute can redraw. The activity field must be set before execute, because
   * doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Radio132125 activity;

		@Override
  	protected final Object doInBackground(Object[] objects)
		{
			boolean needUpdateUi = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoRemove = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on each track, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String trackUri = audioItem.uri;

						boolean isCurrentTrack = audioItem.matches(currentItem);

						// if the track is associated with a downloaded file, see if it still exists
						if (activity.audioCacheService.isInCache(trackUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
							// A pinned entry whose file is gone, or whose cache is disabled, loses
							// its pin.
							if (cacheItem.pinned)
							{
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists)
								{
									// clear the keep flag
									activity.audioCacheService.setFlag(trackUri, false);
									needUpdateUi = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists)
									activity.audioCacheService.setFlag(trackUri, true);
								else
									activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
								needUpdateUi = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// When autoRemove (read from CacheSettings.isAutoDownloadEnabled) is
							// set, a queued downloadable file track starts downloading.
							if (autoRemove && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.startDownload(audioItem.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack))
							{
								// the service is not playing this track
								activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
								needUpdateUi = true;
							}
						}

						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves the
						// entry unchanged.
						if (isPlaylistPlaying && isCurrentTrack)
						{
							// make sure the current track has the appropriate state set
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setState(trackUri, state);
							needUpdateUi = true;
						}
					}
				}
				else
				{
					// Without the playback service only file presence is checked: pins are dropped
					// for missing files and downloaded entries are pinned or reset.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String trackUri = audioItem.uri;
						if (activity.audioCacheService.isInCache(trackUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
							boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							if (cacheItem.pinned)
							{
								if (fileExists)
									continue;
								activity.audioCacheService.setFlag(trackUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (fileExists)
									activity.audioCacheService.setFlag(trackUri, true);
								else
									activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
							}
							needUpdateUi = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(needUpdateUi);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object objResult)
		{
			Boolean result = (Boolean)objResult;
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

  // context menu groups
  private static final int MENU_SET_RINGTONE = 1;
  /**
   * Context menu group ids, read back as the action in onContextItemSelected. They form a separate
   * number space from the permission codes below, even where the values coincide.
   */
  private static final int MENU_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_SET_ALARM_SOUND = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;

  /**
   * Groups for cache and playback actions; onContextItemSelected handles them, but
   * onCreateItemContextMenu adds none of them.
   */
  static final int MENU_CACHE_DOWNLOAD = 11;
  static final int MENU_CACHE_DOWNLOAD_START = 12;
  static final int MENU_CACHE_DOWNLOAD_CANCEL = 13;
  static final int MENU_PLAY_TRACK = 14;
  static final int MENU_PLAY_CURRENT_TRACK = 15;
  static final int MENU_STREAM_PAUSE = 16;
  static final int MENU_STREAM_STOP = 17;
  static final int MENU_REMOVE_PLAYBACK_POSITION = 18;
  static final int MENU_CACHE_REMOVE = 19;

  // permission request codes
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  /**
   * These codes also serve as the platform permission request codes, so onRequestPermissionsResult
   * can tell the sound types apart.
   */
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int SETTINGS_REQUEST = 50;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
}
