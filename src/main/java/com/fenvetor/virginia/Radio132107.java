/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, tracking an AudioCacheService for download state when one is connected. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio132107_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. A new playlist is pushed into the service when the service has no
 * playlist or holds one that isSameAs this screen's. AudioServiceReceiver turns service broadcasts
 * into title, seek bar, elapsed time and play/pause button updates, while progressUpdater and
 * blinkTimer animate the time display. onStart binds the service and registers the receivers and
 * onStop undoes both, so broadcasts reach the screen only between those two calls.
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
import android.content.res.Resources;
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
 * Acts as click listener for the transport and indicator buttons and as the adapter's item click
 * and context menu listener, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio132107 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  /**
   * Obtained in onCreate. All three receivers register with it in onStart and unregister in
   * onStop, so only broadcasts sent inside this app's process through the same manager are seen.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Turns the audio service's broadcasts into UI updates. Every action is ignored unless the
   * service holds a playlist that isSameAs this screen's, so playback started from another screen
   * never moves these controls or rewrites this title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistPlaying())
        return;

      if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action))
      {
        // The state arrives as an enum constant name; valueOf throws for a missing or unknown
        // name, so the service must always send this extra with a valid PlaybackState name.
        String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        int playerType = intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // A new track is loading: the title comes from the service, the pause button shows, any
          // blinking stops, and the seek bar and time restart at 0:00 until position broadcasts
          // arrive.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updateTransportButtons(true);
            // blinkTimer.stop leaves the view in whatever phase the last tick set, possibly
            // invisible, so after stopping the time view is forced visible. The same pattern
            // repeats for Playing and Stopped.
            if (blinkTimer != null)
            {
              if (currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            blockedByConfirmation();
            showsElapsedTime();
            // refreshPlaybackUi reads the current position and restarts progressUpdater, so from
            // here the elapsed time ticks once a second while the service keeps playing.
            refreshPlaybackUi();
            updateTransportButtons(true);
            if (blinkTimer != null)
            {
              if (currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          // On pause the play button returns and the elapsed time starts blinking; the next
          // Preparing, Playing or Stopped state stops the blink and makes the time visible again.
          case Paused:
            updateTransportButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
           break;
         case Stopped:
            // The seek bar field is cleared in onStop, so it is looked up again here before being
            // reset to zero.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updateTransportButtons(false);
            if (blinkTimer != null)
            {
              if (currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // A title other than the no_track text, such as an error message or the last track
            // name, is cleared so it does not stay on screen after playback stops.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws all rows so per-row play, pause and stop indicators follow
        // the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action))
      {
        int seekPosition;
        // The same position drives the seek bar and the time text; without a seek bar only the
        // time text is updated.
        if (seekBar != null)
        {
          seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          showsElapsedTime();
          seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText;
        showsNowPlayingText();
        nowPlayingText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows the no_track string instead of leaving the title blank.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          nowPlayingText = getString(R.string.no_track);
        else
        {
          if (audioService != null)
          {
            AudioService.PlaybackState playerState;
            playerState = audioService.getState();
            if (playerState == AudioService.PlaybackState.Stopped)
            {
              // If the status text is something other than "No track", erase it
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
              {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
        // A missing message leaves the current title as it is.
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      usesAudioCache();
    }
  }

  /**
   * Receives results from Radio132107_PlaylistManager. LOADED and EXPANDED both adopt the
   * manager's current playlist with this screen's repeat and shuffle modes; NOT_LOADED falls back
   * to expansion from resources, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before playlist is replaced below, because isSameAs compares against the old
        // instance. It is also true when the service has no playlist yet, so the newly loaded list
        // is pushed into an idle service.
        boolean isPlaying = false;
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist))
            isPlaying = true;
        }
        // Repeat is reset to getDefaultRepeatMode, which is OFF, while shuffle keeps the saved
        // PLAYLIST_MODE preference when there is one, before the list is synced with the service.
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
        // getCurrentPlaylist hands over the playlist the manager prepared. When it returns null, the
        // current playlist and UI stay as they are.
        Playlist loadedPlaylist = Radio132107_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The sync runs before the adapter refresh so the new list already carries the service's
          // current index and playback state when the rows are drawn.
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          // The adopted list is written back to the playlist file through the manager's SAVE
          // action.
          savePlaylistToFile();
          if (isPlaying)
          {
            // audioService cannot be null here, because isPlaying is only set to true inside the
            // non-null check above.
            audioService.setPlaylist(playlist);
            // The value 3 is also sent as the PLAYER_TYPE extra when binding and playing, and it
            // is set together with every setPlaylist call in this class.
            audioService.playerType = 3;
          }
          blockedByConfirmation();
          showsElapsedTime();
          refreshPlaybackUi();
          // If the service is paused on this list, the elapsed time resumes blinking, the same as
          // when the service connects.
          if ((audioService != null) && isPlaylistPlaying())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkTimer != null)
              {
                blinkTimer.start();
              }
            }
          }
          usesAudioCache();
        }
      }
      else if ("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When loading yields no playlist, expansion from the resource arrays starts; its result
        // comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
        expandPlaylistFromResources();
      }
      else if ("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same adoption steps as PLAYLIST_LOADED, except that no save is requested here, since the
        // expand intent already asks the manager to save after expanding, and the refresh spinner
        // stops even when no playlist came back.
        boolean isPlaying = false;
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist))
            isPlaying = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
        Playlist builtPlaylist = Radio132107_PlaylistManager.getCurrentPlaylist();
        if (builtPlaylist != null)
        {
          playlist = builtPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          usesAudioCache();
        }
        stopRefreshProgress();
      }
      else if ("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status is an enum constant name, so valueOf throws on an unknown name. Only
        // ERROR_EXPANDING needs handling, to stop the spinner started by
        // expandPlaylistFromResources; loading and saving errors change nothing.
        String statusName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Cancelled and set to null in onStop.
   */
  private Radio132107.CacheSyncTask cacheSyncTask;

  /**
   * Background pass that reconciles the cache service's record of each playlist item with the
   * files on disk and with what the audio service is playing. activity must be set before execute,
   * because doInBackground reads it without a null check. The Boolean result tells onPostExecute
   * whether any cache entry changed and the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio132107 activity;

    @Override
    protected final Object doInBackground(Object[] paramsArray)
    {
      // Set whenever a cache entry is changed, so a pass that changes nothing leaves the list
      // undrawn.
      boolean updated = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        // Read once per pass. When the cache is disabled, every pinned or downloaded file counts
        // as missing, so those entries are unpinned or dropped back to NONE.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();

        // When set, items whose cache state is QUEUED start downloading during this pass.
        boolean deleteQueuedTracks = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // Decides whether the service's current item can be matched against this list's rows at
          // all; with a different list, no row is treated as current.
          boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem serviceItem;
          if (playlistMatches)
          {
            serviceItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // AudioItem.empty() matches no playlist item. That makes playlistItemCurrent false for
            // every row when the service plays a different list.
            serviceItem = AudioItem.empty();
          }

          // Check the current state of all items in the playlist

          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++)
          {
            // Cancellation is checked once per item, so onStop's cancel ends the loop at the next
            // row rather than mid-item.
            if (isCancelled())
              break;

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null)
              continue;

            String playlistItemUri = playlistItem.uri;
            boolean playlistItemCurrent = playlistItem.matches(serviceItem);

            // Only items the cache service already knows are reconciled; unknown items still reach
            // the current-item step below.
            if (activity.audioCacheService.isInCache(playlistItemUri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
              // A pinned entry stays pinned only while the cache is enabled and its file exists;
              // otherwise the flag is cleared.
              if (cacheItem.pinned)
              {
                // If the cached file is unexpectedly gone, remove it from the cache.
                boolean downloaded = cacheEnabled &&
                  activity.cachedFileExists(cacheItem.fileName);
                if (!downloaded)
                {
                  activity.audioCacheService.setFlag(playlistItemUri, false);
                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // An unpinned DOWNLOADED entry becomes pinned when its file exists, or drops back
                // to NONE when it does not; either way the pass counts as an update.
                boolean downloaded = cacheEnabled &&
                  activity.cachedFileExists(cacheItem.fileName);
                if (downloaded)
                {
                  activity.audioCacheService.setFlag(playlistItemUri, true);
                }
                else
                {
                  activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }

              CacheItem.CacheState itemState = cacheItem.state;

              // A queued item starts downloading only when auto download is on and the item is
              // downloadable and not a live stream.
              if (deleteQueuedTracks && (itemState == CacheItem.CacheState.QUEUED))
              {
                if (playlistItem.isDownloadable())
                {
                  if (!playlistItem.type.isLiveStream())  // Can't cache live streams
                  {
                    activity.audioCacheService.startDownload(playlistItem.uri);
                  }
                }
              }
              else if ((itemState == CacheItem.CacheState.PLAYING) ||
                (itemState == CacheItem.CacheState.STREAMING))
              {
                // If the item is no longer playing on the active playlist, mark it as stopped.
                if (!playlistMatches || !playlistItemCurrent)
                {
                  activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
            }

            // Set the state of the current item (from the audio service)
            if (playlistMatches && playlistItemCurrent)
            {
              // The row matching the service's current item gets STREAMING, PLAYING or PAUSED from
              // the live service state; any other service state skips the write with continue,
              // leaving updated unchanged.
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying())
              {
                boolean streaming = activity.audioService.isStreaming();
                if (streaming)
                  newState = CacheItem.CacheState.STREAMING;
                else
                  newState = CacheItem.CacheState.PLAYING;
              }
              else if (activity.audioService.isPaused())
              {
                newState = CacheItem.CacheState.PAUSED;
              }
              else
              {
                continue;
              }
              activity.audioCacheService.setState(playlistItemUri, newState);
              updated = true;
            }
          }
        }
        else
        {
          // Without an audio service no row can be current, so only the pinned and downloaded file
          // checks run, with the same outcomes as in the branch above.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++)
          {
            if (isCancelled())
              break;

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null)
              continue;

            String playlistItemUri = playlistItem.uri;
            if (activity.audioCacheService.isInCache(playlistItemUri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
              if (cacheItem.pinned)
              {
                // A pinned item whose file is present needs no change and is skipped before
                // updated is set.
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setFlag(playlistItemUri, false);
              }
              else
              {
                // Only DOWNLOADED entries need a file check; any other state is left alone.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                {
                  activity.audioCacheService.setFlag(playlistItemUri, true);
                }
                else
                {
                  activity.audioCacheService.setState(playlistItemUri, CacheItem.CacheState.NONE);
                }
              }
              updated = true;
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // Boxed so the untyped AsyncTask can carry the flag to onPostExecute as its Object result.
      return new Boolean(updated);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object resultObject)
    {
      Boolean resultBoolean = (Boolean)resultObject;
      // Only an uncancelled pass that changed something redraws; the cast assumes doInBackground
      // always returns a Boolean, which it does.
      if ((!isCancelled()) && resultBoolean)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * The running lookup behind the track info dialog; cancelled when dialog 3 is cancelled and in
   * onDestroy, and cleared when results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched. It is saved as a Parcelable in onSaveInstanceState, so a
   * recreated activity can rerun the lookup when dialog 3 is prepared again.
   */
  AudioItem pendingTrackItem;

  /**
   * Compared in isNewHtml and saved under the LastBad7Html key. Being volatile, a write from any
   * thread is seen by the next isNewHtml call.
   */
  volatile String lastCheckedUrl;

  /**
   * True only for a fresh launch that did not come from the notification. It is used once, by
   * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and a
   * service.
   */
  private boolean autoPlayPending;
  /**
   * Set when a non-configuration instance is handed over and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private Playlist playlist;
  private PlaylistLoader playlistLoader;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private MenuItem refreshMenuItem;

  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu then shows it. Saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh menu item is kept; it is true for expandable playlists. Saved
   * across recreation.
   */
  private boolean refreshPending;

  //
  // AudioService and AudioCacheService support
  //

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;

  private boolean cacheServiceBound;
  /**
   * serviceBindRequested keeps onStart from binding twice while a bind is pending; onStop unbinds
   * if either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  private Toast toast = null;

  /**
   * Gates for the context menu's ringtone, notification, alarm and share entries; with these
   * starting values only share is offered.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Decides in onCreateOptionsMenu whether the toolbar share item is shown or removed.
   */
  private boolean shareEnabled = true;

  /**
   * Blink phase: each timer tick applies the current value to the time view and then flips it.
   */
  private boolean timeBlinkVisible = false;

  //
  // Common UI stuff
  //

  private boolean playlistExpandable;

  /**
   * Row index from the launch intent's AutoPlayTrack extra, or -1. It is read only on a fresh
   * launch and reset to -1 after use, so it plays at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Texts and scroll offset of the track info dialog, filled by showTrackInfo and saved in
   * onSaveInstanceState so the dialog looks the same after recreation.
   */
  int trackInfoScrollY;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Mirror of the title text kept by setTrackTitle; it is compared with the no_track string and
   * saved across recreation.
   */
  private String statusText;

  private View trackInfoView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Connection for the AudioService bound in onStart or rebound in playTrack.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.  Because we have bound to a explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      showsElapsedTime();
      // With the service now available, the time text and buttons are refreshed immediately
      // instead of waiting for the next broadcast.
      refreshPlaybackUi();
      // If this playlist is paused in the service, blink the elapsed time.
      if (audioService != null)
      {
        if (isPlaylistPlaying())
        {
          if (audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null)
            {
              blinkTimer.start();
            }
          }
        }
      }

      // If the service already holds a non-empty playlist that isSameAs ours, its instance
      // replaces ours so that the index and state match. A different non-empty playlist is left in
      // the service untouched. Only an empty or missing one is replaced by ours.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // If the service already has this playlist, use the service's instance
          // and its state.

          if (playlist.isSameAs(servicePlaylist))
          {
            // From here this screen and the service share one Playlist object, so an index change
            // made on either side is seen by both.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            // usesAudioCache returns false, so auto start is turned off whenever this screen hands
            // a playlist to the service here.
            audioService.setAutoStart(usesAudioCache());
            usesAudioCache();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is replaced by ours, so the service can play this
          // list straight away when asked.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(usesAudioCache());
        }
        usesAudioCache();
        // Pending autoplay is used once. An explicit track from the launch intent wins over the
        // default of track 0, and both flags are cleared so that a reconnect does not start
        // playback again.
        // As in refreshPlaylistView, playback already running is never interrupted.
        Playlist autoPlayServicePlaylist = audioService.getPlaylist();
        // For example, a service paused on another screen's list can be taken over by autoplay,
        // while one paused on this same list is left paused for the user to resume.
        boolean canAutoPlay = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.isSameAs(autoPlayServicePlaylist));
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      serviceBound = false;
    }
  };

  /**
   * Connection for the cache service; on connect the service is switched to audio_cache.dat and
   * then asked to load Radio132107_cache.dat.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.  Because we have bound to a explicit
      // service that we know is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio132107_cache.dat");
      usesAudioCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      cacheServiceBound = false;
      playlistLoader = null;
      usesAudioCache();
    }
  };

  /**
   * Each tick toggles the elapsed time view between visible and invisible. After stop, callers
   * force the view visible because the last tick may have hidden it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (timeBlinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  //
  // Toolbar stuff
  //

  int stationId = -1;
  private int toolbarColor;
  /**
   * Starts as white with alpha 0xdf; applyToolbarColors replaces it from the toolbar theme or the
   * swatch text color.
   */
  private int toolbarTextColor = 0xdfffffff;
  private int toolbarAccentColor = 0xdfffffff;

  /**
   * Created while the activity is constructed, so it posts to the main looper; runnables from
   * track info callbacks therefore run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded once in onCreate from the default display.
   */
  private int displayRotation = -1;

  //
  // Permission request codes
  //

  private int pendingRequestCode = -1;
  private int pendingTrackType = -1;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  private static boolean firstRun = true;
  /**
   * Shared across instances and used only by isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  boolean trackInfoShowing;

  /**
   * Copies the service position into the seek bar and the time text, rescheduling itself every
   * 1000 ms only while the service is playing, so a pause or stop ends the loop after one more
   * tick. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          showsElapsedTime();
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else
          {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Lowercases "Radio", so the result is radio_event.
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Fixed answers that configure this screen: no confirmation, elapsed time and now playing text
   * shown, no audio cache, and repeat OFF by default.
   */
  private static boolean blockedByConfirmation()
  {
    return false;
  }

  private static boolean showsElapsedTime()
  {
    return true;
  }

  private static boolean showsNowPlayingText()
  {
    return true;
  }

  private static boolean usesAudioCache()
  {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds the share text. For example, title "Song", album "A", artist "B", year "1999" give
   * "Song (A, B, 1999)". A shareable URI is added after a space. With no title the text is just
   * the URI. A non-empty result goes through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0))
      {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;
        boolean haveAlbum = false;
        boolean haveArtist = false;
        boolean haveYear = false;
        if ((trackAlbum != null) && (trackAlbum.length() > 0))
          haveAlbum = true;
        if ((trackArtist != null) && (trackArtist.length() > 0))
          haveArtist = true;
        if ((trackYear != null) && (trackYear.length() > 0))
          haveYear = true;
        StringBuilder nowPlayingBuilder = new StringBuilder();
        // Parentheses appear only when at least one of album, artist or year is present; for
        // example, title "Song" with only year "1999" gives "Song (1999)", and title alone gives
        // "Song".
        if (haveAlbum || haveArtist || haveYear)
        {
          nowPlayingBuilder.append(trackTitle);
          nowPlayingBuilder.append(" (");
          if (haveAlbum)
          {
            nowPlayingBuilder.append(trackAlbum);
            if (haveArtist)
            {
              nowPlayingBuilder.append(", ");
              nowPlayingBuilder.append(trackArtist);
            }
            if (haveYear)
            {
              nowPlayingBuilder.append(", ");
              nowPlayingBuilder.append(trackYear);
            }
          }
          else if (haveArtist)
          {
            nowPlayingBuilder.append(trackArtist);
            if (haveYear)
            {
              nowPlayingBuilder.append(", ");
              nowPlayingBuilder.append(trackYear);
            }
          }
          else if (haveYear)
          {
            nowPlayingBuilder.append(trackYear);
          }
          nowPlayingBuilder.append(")");
          nowPlaying = nowPlayingBuilder.toString();
        }
        else
        {
          nowPlaying = trackTitle;
        }
        if (item.hasShareableUri())
        {
          StringBuilder builder = new StringBuilder();
          if (nowPlaying.length() > 0)
            builder.append(nowPlaying).append(" ");
          else
            builder.append(nowPlaying);
          builder.append(item.uri);
          nowPlaying = builder.toString();
        }
      }
      else
      {
        // An item with neither title nor URI yields an empty string, which both share handlers
        // replace with the station name.
        String trackUrl = item.uri;
        if ((trackUrl != null) && (trackUrl.length() > 0))
          nowPlaying = item.uri;
      }
    }
    String listeningToText = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

    return listeningToText;
  }

  /**
   * Sets a track as a sound once writing system settings is allowed. The request code and row
   * index are stored first, then the sound is set at once, or storage permission is requested,
   * with a rationale dialog when the platform says one is due. Codes 1, 2 and 3 map to ringtone,
   * notification and alarm.
   */
  private void saveAudioWithPermission(int requestCode, int trackType)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackType = trackType;
    // If we have permission to write the track's content to the music store,
    // do it.  Otherwise, see if we can get that permission.
    // If we need a reason to ask for the permission, display an explanation.
    // In all cases, when the permission is granted, the system will return
    // to onRequestPermissionsResult(), which will call setAudioAsSound() if
    // the permission was granted.

    int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (hasPermission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode is used as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                ActivityCompat.requestPermissions(Radio132107.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // The negative button shares this listener (see showConfirmDialog), so cancel and
                // any other button end the flow by clearing both pending values.
                pendingRequestCode = -1;
                pendingTrackType = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), ok, cancel);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
    else  // Permission has already been granted
    {
      switch (requestCode)
      {
        case 1:
          setAudioAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAudioAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAudioAsSound(trackType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The flow is complete, so the pending values are cleared to keep a later settings result
      // from replaying it.
      pendingRequestCode = -1;
      pendingTrackType = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, with maxAge given in milliseconds
   * as the extra's name says; for example, 24 * 60 * 60 * 1000 = 86400000 is one day. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132107.PlaylistManager.action.LOAD", null,
      this, Radio132107_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
      "Radio132107_playlist.json");
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the system write-settings screen opened by
    // requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
    // continues to the storage step; otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackType != -1))
        {
          saveAudioWithPermission(pendingRequestCode, pendingTrackType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackType = -1;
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
   * Play, pause and stop go to the service as start intents and do nothing before the service
   * connects. Previous and next go to the service only when it plays this list; otherwise they
   * just move this list's index and redraw.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play first installs this list in the service, so it takes over from whatever list the
        // service held, starting at this list's current index (0 without a playlist).
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        String actionString = audioService.getPlayAction();
        Intent intent = new Intent(actionString, null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        String actionString = audioService.getPauseAction();
        Intent intent = new Intent(actionString, null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        String actionString = audioService.getStopAction();
        Intent intent = new Intent(actionString, null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // isPlaylistPlaying is true only with a non-null service, so the service calls in this
      // branch cannot hit a null reference.
      if (isPlaylistPlaying())
      {
        String actionString = audioService.getPreviousAction();
        Intent intent = new Intent(actionString, null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaylistPlaying())
      {
        String actionString = audioService.getNextAction();
        Intent intent = new Intent(actionString, null, this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
      // with its own toast.
      if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
      // starts as if from OFF.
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
        default:
          break;
      }
    }
  }

  /**
   * Row taps play that row; negative positions, such as RecyclerView.NO_POSITION (-1), are
   * ignored.
   */
  @Override
  public void onItemClick(int itemPosition)
  {
    if (itemPosition < 0)
    {
      return;
    }
    playTrack(itemPosition);
    String eventName = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Each menu item carries the row position as its item id and the action as its group id: 6 track
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid position gets no items at all.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null)
      {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio, as decided by hasTelephony.
      if (ringtoneAllowed && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the group id as the action and the item id as the row position set in
   * onCreateItemContextMenu. Groups 11 to 19 cover download, play, pause, stop, reset and delete
   * of cached files; handled cases return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    // An id of -1 carries no row position, so the base class handles the item.
    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    if (groupId == 6) // Track info
    {
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null)
        {
          trackItem.type.isLiveStream();
          pendingTrackItem = trackItem;
          // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for
          // pendingTrackItem, and the result later replaces it with dialog 2.
          showDialog(3);
        }
      }
      return true;
    }

    Intent intent = null;
    switch (groupId)
    {
      case 1:  // Ringtone (phone)
        if (ringtoneAllowed)
        {
          // Writing system settings is needed before a sound can be set; without it the user is
          // first sent to the system screen, and onActivityResult resumes at
          // saveAudioWithPermission.
          if (canWriteSettings())
            saveAudioWithPermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
          return true;
        }
        break;
      case 2:  // Notifications
        if (notificationAllowed)
        {
          if (canWriteSettings())
            saveAudioWithPermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
          return true;
        }
        break;
      case 3:  // Alarm
        if (alarmAllowed)
        {
          if (canWriteSettings())
            saveAudioWithPermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
          return true;
        }
        break;
      case 4:  // Share
        if (shareAllowed)
        {
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
              String nowPlaying = buildNowPlayingText(trackItem);
              // An empty share text falls back to "listening to" with the station name, so
              // something is always shared.
              if (nowPlaying.length() == 0)
              {
                String stationName = AppInfo.getAppName(this, stationId);
                nowPlaying = getString(R.string.listening_to, stationName);
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 11: // Download, then play
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);
          if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
          {
            // Builds a play intent for this row and wraps it in a PendingIntent that goes with the
            // download request. Two separate RequestCodes.next values keep the play and load
            // PendingIntents distinct, since PendingIntents with the same component and request
            // code would otherwise match.
            int requestCode = RequestCodes.next();
            Playlist automatic = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null,
              this, AudioService.class);
            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            if (automatic != null)
              playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", automatic.id);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
              Radio132107_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
              playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
            Intent loadIntent = Radio132107_PlaylistManager.createLoadIntent(this, "Radio132107_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            // The nested load intent lets whoever fires the play intent reload this screen's
            // playlist file under the manager's action prefix.
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null)
            {
              // With a connected cache service the download is requested directly; otherwise an
              // intent starts the cache service with the same URI, autoplay flag and play intent.
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(item2.uri, false, true, playPendingIntent);
              }
              else
              {
                intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item2.uri);
                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12: // Download
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);
          if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
          {
            // As with download-then-play, a connected cache service is called directly, else the
            // cache service is started with a DOWNLOAD intent and autoplay off.
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(item2.uri);
              return true;
            }
            intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item2.uri);
            intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      case 13: // Cancel download
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null)
          {
            audioCacheService.cancelDownload(item2.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15: // Play
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16: // Pause playback
        if ((audioService != null) && (playlist != null))
        {
          // Pause, stop and reset act on the service only when the row is the service's current
          // item in this same list; any other row falls through to the final return true without
          // effect.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
          }
        }
        break;
      case 17: // Stop playback
        if ((audioService != null) && (playlist != null))
        {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
          }
        }
        break;
      case 18: // Reset download
      {
        // Reset clears the stored progress for the row's URI; the service itself is reset only
        // when the row is its current item. The list redraws only when something changed and an
        // adapter exists.
        boolean refresh = false;
        if ((audioService != null) && (playlist != null))
        {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.reset();
            if (audioCacheService != null)
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            refresh = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress2(playlist.getUri(position), 0);
            refresh = true;
          }
          if (refresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
      }
      break;
      case 19: // Delete cached file
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null)
          {
            if (audioCacheService != null)
            {
              // As above, the cache service is called directly when connected, otherwise started
              // with a DELETE intent for the row's URI.
              audioCacheService.deleteCached(item2.uri);
              return true;
            }
            intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item2.uri);
            startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the controls and list, restores saved UI state, then obtains the playlist either
   * through the playlist manager for expandable lists or directly from resource arrays. The
   * service is bound in onStart, not here; pending autoplay is handled later by whichever of
   * onServiceConnected or refreshPlaylistView runs with both playlist and service.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio132107_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
      // layout.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView; several later methods use recyclerView without a
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1)
    {
      stationId = AppInfo.getAppNameResId(this);
    }

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      // A restored instance picks up the track info flow: a saved pending item means a lookup was
      // still running and will be restarted when dialog 3 is prepared.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoShowing = gettingTrackInfo;
      lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent dataIntent = getIntent();
    if (dataIntent != null)
    {
      // AutoPlayTrack is read only on a fresh launch, so recreation, for example after rotation,
      // does not replay it.
      autoPlayTrack = savedInstanceState == null ? dataIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = dataIntent.getBooleanExtra("fromNotification", false);
    }

    // A launch from the notification, like a restored instance, does not autoplay track 0.
    autoPlayPending = (null == savedInstanceState) && !fromNotification;

    // If the manager is already loading or expanding, no new request is sent; its pending
    // broadcast delivers the playlist, and only an ongoing expansion shows the spinner.
    if (Radio132107_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio132107_track_types, R.array.Radio132107_track_files);
        refreshPending = playlistExpandable;
      }
      if (Radio132107_PlaylistManager.isExpanding(this))
      {
        updateRefreshProgress();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio132107_track_types, R.array.Radio132107_track_files);
      if (playlistExpandable)
      {
        refreshPending = true;
        long maxAge = 0;
        // A fresh load accepts a saved file up to one day old (86400000 ms); while track info is
        // showing or being fetched, maxAge is passed as 0.
        if (!trackInfoShowing && !gettingTrackInfo)
          maxAge = 24 * 60 * 60 * 1000;
        requestPlaylistLoad(maxAge);
      }
      else
      {
        // Playlists that cannot be expanded are built right here from resources. folder and
        // id must stay the same as in expandPlaylistFromResources, so both ways produce the same
        // playlist identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132107/radio_playlist_516165_504518_132107";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio132107_track_files,
          R.array.Radio132107_track_titles, R.array.Radio132107_track_descriptions, R.array.Radio132107_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getCurrentShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        Playlist builtPlaylist = trackBuilder.build();
        playlist = builtPlaylist;
        refreshPlaylistView();
      }
    }

    // The hardware volume keys then control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 means no swatch text color yet, so applyToolbarColors reads it from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows track info in a freshly inflated view whose fields onPrepareDialog fills.
   * Dialog 3 is an indeterminate progress dialog whose cancel aborts the lookup and removes the
   * dialog so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Clearing trackInfoShowing keeps onPrepareDialog from refilling and recreation
                // from restoring the dialog.
                trackInfoShowing = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                trackInfoShowing = false;
              }
            })
            .create();
        }
      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Cancelling does nothing when no lookup is running, for example after the result
              // already arrived.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
              }
            }
          });
          return progressDialog;
        }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only while refreshPending; a spinner requested before the menu was
    // built is shown now.
    if (refreshPending)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        updateRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any lookup and drops the service reference; unbinding already happened in onStop.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        {
          // The scroll position is saved before rebuilding so refreshPlaylistView can scroll back
          // to the same row.
          savePlaylistPosition();
          expandPlaylistFromResources();
          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, null);
        }
        break;
      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, null);
        }
        break;
      case R.id.repeat_mode_off:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
        }
        break;
      case R.id.repeat_mode_single:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
        }
        break;
      case R.id.repeat_mode_all:
        {
          if (playlist != null)
          {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
        }
        break;
      case R.id.share:
        {
          String nowPlaying = "";
          // Share prefers the service's now playing text and shareable URI when it has a track,
          // then this list's current item, then the station name.
          if ((audioService != null) && audioService.hasTrack())
          {
            String serviceNowPlaying = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if ((serviceNowPlaying != null) &&
              (serviceNowPlaying.length() > 0) && !serviceNowPlaying.equals(getString(R.string.no_track)))
            {
              nowPlaying = getString(R.string.listening_to, serviceNowPlaying);
            }

            AudioItem serviceItem = audioService.getCurrentItem();
            if ((serviceItem != null) && serviceItem.hasShareableUri())
            {
              if (nowPlaying.length() > 0)
                nowPlaying = nowPlaying + " ";
              nowPlaying = nowPlaying + serviceItem.uri;
            }
          }
          else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
          }

          if (nowPlaying.length() == 0)
          {
            String stationName = AppInfo.getAppName(this, stationId);
            nowPlaying = getString(R.string.listening_to, stationName);
          }
          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
          startActivity(intent);
          handled = true;
        }
        break;
      case R.id.stop:
      {
        if (audioService != null)
        {
          String actionString;
          actionString = audioService.getStopAction();
          Intent intent = new Intent(actionString, null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
      }
      break;
      default:
        break;
    }
    // Unhandled items, including the shuffle entries that leave handled false, go to the base
    // class, whose answer is returned.
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves scroll position, playback state and current index in this activity's private
    // preferences before it leaves the foreground.
    savePlaylistPosition();
    retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown. For 2, each optional field appears with its heading
   * and divider only when non-empty. For 3, it starts the lookup matching the pending item: stream
   * info for a live stream with a new URL, asset info for bundled files, remote info otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (trackInfoShowing)
      {
        if (trackInfoView != null)
        {
          TextView textView;
          View headingLine;
          View headingText;
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null)
          {
            String titleText;
            // An empty or missing title shows the track_has_no_title text instead.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              titleText = trackInfoTitle;
            else
              titleText = getString(R.string.track_has_no_title);
            titleTextView.setText(titleText);
          }
          headingText = trackInfoView.findViewById(R.id.artist_heading);
          headingLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (headingLine != null) headingLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingText = trackInfoView.findViewById(R.id.album_heading);
          headingLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (headingLine != null) headingLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          headingText = trackInfoView.findViewById(R.id.year_heading);
          headingLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (headingLine != null) headingLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
          headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (headingLine != null) headingLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          headingText = trackInfoView.findViewById(R.id.description_heading);
          headingLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (headingText != null) headingText.setVisibility(View.VISIBLE);
            if (headingLine != null) headingLine.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after layout, when the saved offset can take
                // effect.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (headingText != null) headingText.setVisibility(View.GONE);
            if (headingLine != null) headingLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null)
      {
        if (trackItem.type.isLiveStream())
        {
          // A live stream URL equal to lastCheckedUrl is not queried again; the dialog opens with
          // empty stream info instead.
          if (isNewHtml(trackItem.uri))
          {
            this.pendingTrackItem = trackItem;

            Radio132107ResultListener callback = new Radio132107ResultListener(this, trackItem);
            StreamInfoTask task = new StreamInfoTask(callback);
            this.trackInfoTask = task;
            task.execute(trackItem.uri);
          }
          else
          {
            // Return dummy info
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        }
        else
        {
          this.pendingTrackItem = trackItem;

          Radio132107TrackInfoCallback callback2 = new Radio132107TrackInfoCallback(this, trackItem);
          final AudioItem finalTrackItem = trackItem;
          if (finalTrackItem.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(callback2);
            trackInfoTask = assetTask;
            try
            {
              String url = trackItem.uri;
              // The asset path is folder plus "/" plus the URI; for example, folder F and URI
              // a.mp3 open F/a.mp3, while an empty folder uses the URI alone. Without a playlist
              // the fixed folder from onCreate is used.
              String folder = playlist != null ? playlist.folder
                  : "Radio132107/radio_playlist_516165_504518_132107";
              if ((folder == null) || "".equals(folder))
              {
                folder = url;
              }
              else
              {
                folder = folder + "/" + url;
              }
              AssetFileDescriptor afd;
              afd = getAssets().openFd(folder);
              assetTask.execute(afd);
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the lookup is cleared so it is not saved or
              // restarted, and a runnable for the item is posted instead.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                handler.post(new Radio132107TrackInfoRunnable(this, finalTrackItem));
              }
            }
          }
          else
          {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback2);
            trackInfoTask = remoteTask;
            remoteTask.execute(trackItem.uri);
          }
        }
      }
      else
      {
        // With no pending item there is nothing to fetch, so the dialog is closed and an
        // error toast is shown.
        if (handler != null)
        {
          handler.post(new Radio132107ErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults)
  {
    // Codes 1, 2 and 3 set the stored row as ringtone, notification or alarm only when the storage
    // permission was granted; the pending values are reset after every code, including those
    // passed to the base class.
    switch (requestCode)
    {
      case 1:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAudioAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAudioAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3:
      {
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          {
            setAudioAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back to an expandable list, the manager's last status decides the refresh: after an
    // expansion the list is expanded again, and after a save the file is loaded if under one day
    // old.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio132107_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylistFromResources();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(24 * 60 * 60 * 1000);
      }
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

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with a retained instance; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys written here must match those read in onCreate; the dialog's scroll offset is saved
    // only while the dialog is showing.
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastCheckedUrl);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the service if needed. Each setup step is skipped when already
    // done, so a repeated onStart does not bind or register twice.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      String actionString = "com.fenvetor.virginia.audio.action.START";
      Intent intent = new Intent(actionString, null, this, AudioService.class);
      intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.virginia.Radio132107.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the controls now in case the service is already connected; otherwise
    // onServiceConnected does it.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding, which would
    // produce its own file.
    if (playlistExpandable && !Radio132107_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylistToFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Releases everything onStart set up, then drops the cached views so later calls look them up
    // again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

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

    trackTitleView = null;
    seekBar = null;

    // Blinking and progress updates stop while the screen is away; the next start resumes them.
    blinkTimer.stop();
    if (currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
      // Callbacks posted on the time view are removed; the next onStart and service connection
      // restart them.
      currentTimeView.removeCallbacks(progressUpdater);
    }

    stopRefreshProgress();
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch color; otherwise the control bar takes it as its background.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    Resources resources = getResources();
    String[] classNames = resources.getStringArray(R.array.activity_000_classes);

    return classNames;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio132107_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared parentChecker with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  //
  // Common audio stuff
  //

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Ends the lookup, then posts the dialog switch to the handler, so the dialog work runs on the
    // main thread whoever calls this.
    trackInfoTask = null;
    pendingTrackItem = null;

    Handler handler = this.handler;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          String title;
          String artist;
          String album;
          String shoutcast;

          // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
          // no stream info.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            String lineSeparator = java.lang.System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
              // The stream's current song goes under the item title after a blank line.
              title = item.title + lineSeparator + lineSeparator +
                info.getSongTitle();
            }
            else
            {
              title = item.title;
            }

            artist = "";
            album = "";

            StringBuilder infoBuilder = new StringBuilder();
            // The status line says online when status is non-zero. The listener counts and
            // bitrate are filled into the format strings.
            infoBuilder.append(getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline))
                       .append(lineSeparator)
                       .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                       .append(lineSeparator)
                       .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                       .append(lineSeparator)
                       .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                       .append(lineSeparator)
                       .append(getString(R.string.metadata_bitrate, info.bitrate));

            shoutcast = infoBuilder.toString();
          }
          else
          {
            title = item.title;
            shoutcast = "";
            artist = "";
            album = "";
          }
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = artist;
          trackInfoAlbum = album;
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          trackInfoShowing = true;
          // Dialog 2's onPrepareDialog copies these fields into its views; the scroll starts at
          // the top because trackInfoScrollY was just set to 0.
          showDialog(2);
          String url = item.uri;
          isNewHtml(url);
        }
      });
    }
  }

  /**
   * Ends the track info lookup: the task and the pending item are cleared, so that a lookup is
   * not saved with the instance state and started again. Called by the track info helpers.
   */
  void fetchTextualContentTask()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** Shows a newly filled track info dialog from its top. */
  void applyTrackInfo()
  {
    trackInfoScrollY = 0;
  }

  /** Called by the track info helpers just before dialog 2 is shown; nothing more to do here. */
  void startFetchTextualContentTask()
  {
  }

  private boolean cachedFileExists(String fileName)
  {
    // False with no cache service or an empty name; otherwise the cache service maps the name to a
    // path that is checked on disk.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // Hands the new playlist to the service, keeping the service's current track and state.
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Three cases. If the service's playlist already equals the current one, only the playback
        // state is copied across. If it is a different playlist that is not isSameAs the new one,
        // return without handing anything to the service, so the service keeps playing its own
        // list. Otherwise the service's current track is carried over into the new playlist.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's own index is used only if it points at the item the service is playing;
          // otherwise that item is searched for in the new list, first as the same item and then
          // by URI.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) ||
            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's index as it was.
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied even when no index was carried over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Applies the mode to this list and the service's list, then saves it as PLAYLIST_MODE, which
   * getCurrentShuffleMode prefers over either list's own mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences settings = getSettingsPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0))
    {
      showToast(toast);
    }
  }

  /**
   * Returns the saved PLAYLIST_MODE, else the current list's or service's mode, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getCurrentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode;
    // A saved name that is not a ShuffleMode constant makes valueOf throw.
    String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
    shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Sets the mode through the service and directly on this list, then saves it as REPEAT_MODE; an
   * empty or null toast shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences settings = getSettingsPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0))
    {
      showToast(toast);
    }
  }

  /**
   * ok serves both buttons and tells them apart by its which argument; cancel covers the back key
   * and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener ok,
                                 DialogInterface.OnCancelListener cancel)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                      .setPositiveButton(android.R.string.ok, ok)
                      .setNegativeButton(android.R.string.cancel, ok)
                      .setOnCancelListener(cancel)
                      .create();
    dialog.show();
  }

  /**
   * Registers a playlist with no tracks added, but with the folder, id and modes used in onCreate,
   * as the manager's current playlist, then asks the manager to fill it from the four resource
   * arrays and save it. The spinner starts now and stops on PLAYLIST_EXPANDED or an expansion
   * error.
   */
  private void expandPlaylistFromResources()
  {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132107.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio132107_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio132107/radio_playlist_516165_504518_132107";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
    builder.shuffleMode = shuffleMode;
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Playlist temporaryPlaylist = builder.build();
    Radio132107_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132107_track_files);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132107_track_titles);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio132107_track_descriptions);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio132107_track_types);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132107_playlist.json");
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshProgress();
  }

  /**
   * Binds the list to the adapter, restores the saved scroll row, then handles autoplay once both
   * playlist and service exist. When neither autoplay source is set it returns early, leaving
   * autoPlayPending as it is.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_radio132107);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      // listIndex is the first fully visible row stored by savePlaylistPosition, or 0 when nothing
      // was stored.
      int startIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(startIndex);
      }
    }

    if (playlist != null)
    {
      if (audioService == null)
        return;

      if (autoPlayTrack >= 0)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }
      else
      {
        return;
      }

      autoPlayPending = false;
    }
  }

  private SharedPreferences getSettingsPreferences()
  {
    // A named preferences file rather than getPreferences, so the shuffle and repeat values do not
    // depend on this activity's class name.
    SharedPreferences settings = getSharedPreferences("com.fenvetor.virginia.AudioActivity",
      MODE_PRIVATE);
    return settings;
  }

  private void savePlaylistPosition()
  {
    if (layoutManager == null)
      return;

    // NO_POSITION, for example when no row is fully visible, is stored as 0.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION)
      position = 0;
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        if (playlist != null)
        {
          String stateName = playlist.playbackState.name();
          editor.putString("playerState", stateName);
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True when this list isSameAs the service's, whether or not audio is actually playing.
   */
  private boolean isPlaylistPlaying()
  {
    boolean isPlaying = false;
    if ((audioService != null) && (playlist != null))
    {
      if (playlist.isSameAs(audioService.getPlaylist()))
      {
        isPlaying = true;
      }
    }
    return isPlaying;
  }

  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Before API 23 no runtime check exists for writing settings, so the answer is true.
    if (Build.VERSION.SDK_INT >= 23)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50, which onActivityResult handles; any other answer clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackType)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackType = trackType;
    DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenvetor.virginia"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingRequestCode = -1;
            pendingTrackType = -1;
            break;
          }
          default:
          {
            pendingRequestCode = -1;
            pendingTrackType = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), ok, cancel);
  }

  /**
   * Replaces the refresh item with a spinner; if the menu is not built yet, progressWhenReady
   * tells onCreateOptionsMenu to do it later.
   */
  private void updateRefreshProgress()
  {
    boolean needToAnimate = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      needToAnimate = false;
    }
    progressWhenReady = needToAnimate;
  }

  /**
   * Restores the refresh item's normal look and clears any deferred spinner request.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.fenvetor.virginia.Radio132107.PlaylistManager.action.SAVE", null,
      this, Radio132107_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                    "Radio132107_playlist.json");
    // The intent carries only the file name, so the playlist is handed over through the manager's
    // static current playlist before the SAVE action starts.
    Radio132107_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setTrackTitle(String trackTitle)
  {
    // statusText is updated even without a view, so the text still reaches onSaveInstanceState.
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String timeString)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * Moves this list's index, installs the list in the service and sends a play intent for that
   * index. Nothing is sent while the adapter has no item there or the service is not connected; if
   * the binding was lost, the same intent is used to bind again.
   */
  private void playTrack(int activeTrackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(activeTrackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(activeTrackIndex) : null;
    if (trackItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", activeTrackIndex);
        startService(intent);
        // Dropping the cached title view makes refreshPlaybackUi fetch the new title from the
        // service.
        trackTitleView = null;
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Acts only when the service holds this list. The updater is removed before being posted again,
   * so repeated calls do not stack updates on the time view.
   */
  private void refreshPlaybackUi()
  {
    if ((audioService != null) && isPlaylistPlaying())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getPosition();
        if (currentPosition != -1)
        {
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
        else
        {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          if (currentTimeView != null)
          {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updateTransportButtons(audioService.isPlaying());
    }
  }

  private void updateTransportButtons(boolean isPlaying)
  {
    // Play and pause swap: pause shows only while playing this list, play otherwise.
    boolean showPause = isPlaying && isPlaylistPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void showToast(String text)
  {
    // Empty text is ignored. One Toast is reused, so a new message replaces the old one instead of
    // queueing behind it.
    if ((text == null) || (text.length() <= 0))
    {
      return;
    }
    if (toast == null)
    {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null)
    {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
      {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  private boolean isNewHtml(String url)
  {
    // True for any non-null URL other than lastCheckedUrl; this method does not update
    // lastCheckedUrl itself.
    if (url == null)
      return false;
    if (url.equals(lastCheckedUrl))
    {
      return false;
    }
    return true;
  }

  private void applyToolbarColors(int textColor)
  {
    // -1 asks for the toolbar theme's text color; with no toolbar theme the previous color stays.
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        toolbarTextColor = textColor;
      }
    }
    else
    {
      toolbarTextColor = textColor;
    }

    // The accent defaults to the text color and becomes a theme tint of it when a toolbar theme
    // exists; the controls below use only the text color.
    toolbarAccentColor = toolbarTextColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
        toolbarTextColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null)
    {
      titleText.setTextColor(toolbarTextColor);
    }

    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
    {
      currentTimeText.setTextColor(toolbarTextColor);
    }

    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private String getSoundTypeName(int soundType)
  {
    int nameId;
    String soundName;
    // Throws IllegalArgumentException for anything but the three RingtoneManager types used by
    // this screen.
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    soundName = getString(nameId);
    return soundName;
  }

  private void setAudioAsSound(int trackIndex, int ringtoneType)
  {
    // Checks external storage, the row index, live streams and telephony, then hands the item, its
    // folder and the sound type to SetRingtoneService; every failure ends in a toast instead.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem trackItem = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          trackItem = playlist.getItem(trackIndex);
        }

        if (trackItem != null)
        {
          // Live streams can't be saved
          if (trackItem.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream,
                                       getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          // Don't save ringtones on devices without telephony
          else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage,
                                 getSoundTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
}
