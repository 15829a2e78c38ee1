/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * Downloads and cache state go to an AudioCacheService, either directly once its connection
 * arrives or through explicit intents while it is null. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio132127_PlaylistManager, whose answers arrive as local broadcasts at
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Title, time text, play/pause
 * buttons and the blinking paused time are refreshed from the connection callback, from
 * AudioServiceReceiver and from a one-second runnable, and only while isPlayingThisPlaylist
 * reports that the service holds this activity's playlist.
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

public class Radio132127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog 3 is the indeterminate spinner. Preparing it in onPrepareDialog is what starts the
   * track info lookup, and dialog 2 replaces it once the data is in.
   */
  private static final int DIALOG_GET_TRACK_INFO = 3;

  // Request codes
  private static final int RINGTONE_PERM_REQUEST = 1;
  /**
   * Request codes 1 to 3 serve both as runtime-permission request codes and as the key that
   * requestStoragePermission and onRequestPermissionsResult map to a RingtoneManager type. Any
   * other code reaching onRequestPermissionsResult is forwarded to the superclass.
   */
  private static final int NOTIFICATION_SOUND_PERM_REQUEST = 2;
  private static final int ALARM_SOUND_PERM_REQUEST = 3;
  /**
   * Result code for the system write-settings screen. onActivityResult uses it to resume the
   * ringtone request parked in the pending fields.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  // Objects
  int appColor = -1;
  /**
   * Filled from the binder in audioConnection and cleared only in onDestroy. Most methods copy it
   * into a local before use so that one check covers the whole block.
   */
  private AudioService audioService;
  /**
   * Each receiver is created and registered in onStart only while its field is null, then
   * unregistered and nulled in onStop, so there is at most one registration per receiver.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created in onCreate, which runs before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  // Permissions
  private int pendingRequestCode = -1;
  /**
   * Holds the track index that the pending ringtone, notification or alarm action applies to,
   * paired with pendingRequestCode. -1 in both means nothing is pending.
   */
  private int pendingRingtoneType = -1;

  /**
   * Last primary colour from onToolbarSwatchReady. It is painted as the background of the inflated
   * controls layout.
   */
  private int toolbarColor;

  // Service members
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set when cacheConnection connects. While it is null, the download, download-and-play and
   * delete actions send intents to AudioCacheService instead, and cancel download does nothing.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing a second toast.
   */
  private Toast toast = null;

  // Colors
  private int controlColor = 0xDFFFFFFF;
  /**
   * Starts equal to controlColor. applyThemeColors recomputes it as the toolbar theme's tint of
   * controlColor.
   */
  private int blendedControlColor = 0xDFFFFFFF;

  private static boolean twoPane = true;
  /**
   * serviceBindRequested marks a bindService call whose connection has not arrived yet. This stops
   * onStart from binding twice and lets onStop unbind a binding that is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;

  /**
   * Flipped by blinkTask on each tick so the time text alternates between visible and invisible
   * while paused.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate. It stays -1 when no default display is returned.
   */
  private int screenRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is used up by
   * whichever of onServiceConnected and refreshPlaylistView runs with both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  @Override
  public final void onItemClick(int track)
  {
    // A negative index is dropped here. Passed on, playTrack would set it as the playlist's
    // current index.
    if (track < 0)
    {
      return;
    }

    playTrack(track);
    String eventName = buildEventName();
    String activity = getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int track)
  {
    // Builds the long-press menu for one track. Every item's id is the track index and its group
    // id selects the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track
    // info), which is how onContextItemSelected tells them apart.
    Playlist p = playlist; // snapshot member field

    if (p != null && p.isValidIndex(track))
    {
      AudioItem item = p.getItem(track);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when an item exists at the index. Otherwise the header falls
        // back to the generic menu title and only the action items below are added.
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone needs a telephony device. isPhoneDevice also counts a device where no
      // TelephonyManager is returned.
      if (ringtoneEnabled && isPhoneDevice())
      {
        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled)
      {
        menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled)
      {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * On connect: takes the service from the binder, refreshes the controls, reconciles the
   * service's playlist with this one, then runs any pending auto-play request.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      syncPlaybackUi();

      if (audioService != null)
      {
        // A service paused on this same playlist restarts the blinking time text that marks the
        // paused state.
        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
        {
          if (blinkTask != null)
          {
            blinkTask.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist playing = audioService.getPlaylist();

        // A service with no playlist or an empty one takes this activity's playlist with
        // auto-start off, so it is loaded without playing.
        if (playing == null || playing.size() == 0)
        {
          // update the audio service with the current audio list
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(playing))
        {
          // With an equivalent playlist already in the service, the activity adopts the service's
          // own object. Current index and playback state are then shared, and the adapter is
          // pointed at the same object.
          playlist = playing; // use exactly the same object reference
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.setPlaylist(playing);
          }
        }

        // Auto-play is allowed only when the service is stopped, or paused on some other playlist.
        // Example: service paused on this playlist gives false, so nothing plays, yet both
        // requests below are still cleared.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          // A request for a specific track also cancels the generic play-from-start request, so at
          // most one auto-play runs.
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (canAutoPlay)
          {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect the cache service is switched to audio_cache.dat before loadIfNotMissing is called
   * with this activity's own cache file name. trackCacheLoader is dropped on disconnect.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio132127_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      trackCacheLoader = null;
    }
  };

  /**
   * Each tick flips the time text's visibility. Stopping the timer does not restore it, which is
   * why every caller that stops blinkTask also sets the view VISIBLE.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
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
   * Polls the service position and reposts itself every 1000 ms only while the service is playing,
   * so the loop ends by itself once playback stops or pauses.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();

          // A position of -1 shows 0:00 in the time text, while the seek bar is still given -1.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // Without a seek bar, the repost goes through the time text view instead, the same view
          // onStop removes the callback from.
          int position = audioService.getPosition();

          if (position != -1)
          {
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            setTimeText("0:00");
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
   * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". The URI is appended
   * after a space when the item shows it. Without a title, only the URI is used. A non-empty
   * result is wrapped in the listening_to string; an empty one is returned as is.
   */
  private String describeTrack(AudioItem item)
  {
    String title = "";

    if (item != null)
    {
      String trackTitle = item.title;
      boolean hasTitle = trackTitle != null && trackTitle.length() > 0;

      if (hasTitle)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        title = trackTitle;

        // Example: title "Song", no album, artist "B", no year gives "Song (B)". With title only,
        // no parentheses are added.
        if (hasAlbum || hasArtist || hasYear)
        {
          title += " (";

          if (hasAlbum)
          {
            title += album;

            if (hasArtist)
            {
              title += ", " + artist;
            }

            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasArtist)
          {
            title += artist;

            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }

          title += ")";
        }

        // The URI is appended only after a title. A titled item whose URI is not shareable yields
        // just the title text.
        if (item.hasShareableUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }
      }
      else
      {
        // An untitled item falls back to its raw URI, and the hasShareableUri check is not applied
        // on this path.
        String uri = item.uri;

        if (uri != null && uri.length() > 0)
        {
          title = item.uri;
        }
      }
    }

    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Order matters here. The controls stub is inflated before the buttons are looked up. The
   * recycler and layout manager exist before refreshPlaylistView runs. Saved state is read before
   * the playlist branch, which depends on showingTrackInfo.
   */
  @Override
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio132127_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id declared in radio_controls.
      // onToolbarSwatchReady later looks the controls layout up by R.id.music_controls.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();

      if (inflated == null)
      {
        controlsStub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appColor == -1)
    {
      // Filled once and later passed to AppInfo.getAppName when share text needs the app name.
      appColor = AppInfo.getAppNameResId(this);
    }

    boolean gettingTrackFromSavedState = false;

    // Restores the track info state so a lookup in flight or an open info dialog survives
    // recreation. The key strings must match those written in onSaveInstanceState.
    if (savedState != null)
    {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      // A lookup that was running at save time forces the playlist reload below to use a max age
      // of 0.
      gettingTrackFromSavedState = trackInfoItem != null;
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    boolean fromNotification = false;

    // Launch extras are read only on a fresh start. After recreation they have already been acted
    // on.
    if (startIntent != null && savedState == null)
    {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = startIntent.getBooleanExtra("fromNotification", false);
    }

    // A fresh launch that did not come from the notification plays track 0 once both the service
    // and the playlist are ready.
    autoPlayOnStart = savedState == null && !fromNotification;

    // With the playlist manager idle, an expandable playlist is loaded from its saved JSON file,
    // and a fixed one is built directly from the four resource arrays.
    if (!Radio132127_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio132127_track_types, R.array.Radio132127_track_files);

      if (playlistExpandable)
      {
        refreshActionNeeded = true;
        // Default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. 0 is used while track
        // info is shown or being fetched.
        long maxFileAge = showingTrackInfo || gettingTrackFromSavedState ? 0 : 1000 * 60 * 60 * 24;
        loadPlaylist(maxFileAge);
      }
      else
      {
        // A fixed playlist is complete at once, so the list is filled here without waiting for a
        // manager broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132127/radio_playlist_516165_504518_132127";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio132127_track_files, R.array.Radio132127_track_titles, R.array.Radio132127_track_descriptions, R.array.Radio132127_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = resolvePlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already busy. Only the flags are set, and its later broadcast delivers the
      // playlist. The refresh spinner starts if the manager is expanding.
      if (savedState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio132127_track_types, R.array.Radio132127_track_files);
        refreshActionNeeded = playlistExpandable;
      }

      if (Radio132127_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();

    if (d != null)
    {
      screenRotation = d.getRotation();
    }

    // -1 asks applyThemeColors to take the control colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // When shown, share is pinned to the action bar with its icon. Otherwise it is removed from
    // the inflated menu.
    if (shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshItem is kept so startRefreshProgress can swap in a spinner. A refresh started before
    // the menu existed is replayed now through startProgressPending.
    if (refreshActionNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressPending)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    int id = item.getItemId();

    switch (id)
    {
      case R.id.share:
      {
        String trackInfoForSharing = "";
        // The service's now-playing text is preferred, but the no_track placeholder is never
        // wrapped for sharing. The current item's shareable URI is appended after a space.
        AudioService audio = audioService;

        if (audio != null && audio.hasTrack())
        {
          String title = audio.getNowPlayingText();

          if (title != null && title.length() > 0)
          {
            if (!title.equals(getString(R.string.no_track)))
            {
              trackInfoForSharing = getString(R.string.listening_to, title);
            }
          }

          AudioItem item2 = audio.getCurrentItem();

          if (item2 != null && item2.hasShareableUri())
          {
            if (trackInfoForSharing.length() > 0)
            {
              trackInfoForSharing += " ";
            }

            trackInfoForSharing += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          trackInfoForSharing = describeTrack(playlist.getCurrentItem());
        }

        if (trackInfoForSharing.length() == 0)
        {
          trackInfoForSharing = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfoForSharing);
        startActivity(sendIntent);
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          // Send the stop intent to the audio service.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Repeat items need a playlist. Without one they are reported unhandled and reach the
      // superclass.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
      // Shuffle items update the mode but still report unhandled, so the superclass's
      // onOptionsItemSelected decides the return value.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Refresh stores the list position and playback state first, then asks the manager to
      // rebuild the playlist. The result comes back through PlaylistManagerReceiver, which stops
      // the spinner.
      case R.id.refresh:
      {
        // Save list position and playback state.
        savePlaybackState();
        expandPlaylist();
        String eventName = buildEventName();
        String activity = getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track:
      {
        // This item only reports that there is no current track. It does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      default:
        handled = false;
        break;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return true;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the track index and the group id the action. Groups 1 to 4 and 6 come
    // from onCreateItemContextMenu, and groups 11 to 19 are handled here as well.
    int trackNum = item.getItemId(); // Get the selected track

    if (trackNum != -1)
    {
      int groupId = item.getGroupId();

      switch (groupId)
      {
        // Each ringtone-type action checks write-settings access first. With it, the
        // storage-permission step runs. Without it, the user is sent to grant it, and
        // onActivityResult resumes with the saved request.
        case 1: // ringtone
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(RINGTONE_PERM_REQUEST, trackNum);
            }
            else
            {
              requestSettingsPermission(RINGTONE_PERM_REQUEST, trackNum);
            }

            return true;
          }

          break;
        case 2: // default notification sound
          if (notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(NOTIFICATION_SOUND_PERM_REQUEST, trackNum);
            }
            else
            {
              requestSettingsPermission(NOTIFICATION_SOUND_PERM_REQUEST, trackNum);
            }

            return true;
          }

          break;
        case 3: // default alarm sound
          if (alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(ALARM_SOUND_PERM_REQUEST, trackNum);
            }
            else
            {
              requestSettingsPermission(ALARM_SOUND_PERM_REQUEST, trackNum);
            }

            return true;
          }

          break;
        case 4: // share
          if (shareEnabled)
          {
            Intent intent = null;
            Playlist p = playlist; // snapshot member field

            if (p != null)
            {
              AudioItem item2 = p.getItem(trackNum);

              if (item2 != null)
              {
                // An empty description falls back to "listening to" plus the app name, so the
                // shared text has content.
                String removeMessageToSend = describeTrack(item2);

                if (removeMessageToSend.length() == 0)
                {
                  removeMessageToSend = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, removeMessageToSend);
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
        case 6: // track info
        {
          Playlist p = playlist; // snapshot member field

          if (p != null)
          {
            AudioItem item2 = p.getItem(trackNum);

            if (item2 != null)
            {
              item2.type.isLiveStream();
              trackInfoItem = item2;
              // showDialog creates the spinner, and onPrepareDialog then starts the lookup for
              // trackInfoItem.
              showDialog(DIALOG_GET_TRACK_INFO);
            }
          }

          break;
        }
        // Groups 14 and 15 both start playback at the chosen track.
        case 14: // start playing from here
        case 15:
        {
          playTrack(trackNum);
          String eventName = buildEventName();
          String activity = getActivityTitleForAnalytics();
          return true;
        }
        case 16: // pause
        {
          Playlist p = playlist; // snapshot member field
          AudioService audio = audioService; // snapshot member field
          boolean isThisUri = false;

          if (audio != null && playlist != null)
          {
            Playlist playing = audio.getPlaylist();
            // Pause and stop act only when the service holds an equivalent playlist whose current
            // index is this track. Otherwise the case breaks and the method still returns true.
            isThisUri = p.isSameAs(playing) && p.isCurrentIndex(trackNum);

            if (isThisUri)
            {
              audio.playerType = 3;
              audio.setAutoStart(false);
              Intent intent = new Intent(audio.getPauseAction(), null, this, audio.getClass());
              startService(intent);
              return true;
            }
          }

          break;
        }
        case 17: // stop
        {
          Playlist p = playlist; // snapshot member field
          AudioService audio = audioService; // snapshot member field
          boolean isThisUri = false;

          if (audio != null && playlist != null)
          {
            Playlist playing = audio.getPlaylist();
            isThisUri = p.isSameAs(playing) && p.isCurrentIndex(trackNum);

            if (isThisUri)
            {
              audio.playerType = 3;
              audio.setAutoStart(false);
              Intent intent = new Intent(audio.getStopAction(), null, this, audio.getClass());
              startService(intent);
              return true;
            }
          }

          break;
        }
        // Reset always clears the stored progress for the track's URI when the cache service is
        // bound. The audio service itself is reset only if this track is the one it has loaded.
        // The list is then redrawn so progress displays update.
        case 18: // reset
        {
          Playlist p = playlist; // snapshot member field
          AudioService audio = audioService; // snapshot member field
          boolean refresh = false;

          if (audio != null && p != null)
          {
            Playlist playing = audio.getPlaylist();
            boolean isThisUri = p.isSameAs(playing) && p.isCurrentIndex(trackNum);

            if (isThisUri)
            {
              audio.playerType = 3;
              audio.setAutoStart(false);
              audio.reset();

              if (audioCacheService != null)
              {
                String uri = p.getUri(trackNum);
                audioCacheService.setProgress2(uri, 0);
              }

              refresh = true;
            }
            else
            {
              if (audioCacheService != null)
              {
                String uri = p.getUri(trackNum);
                audioCacheService.setProgress2(uri, 0);
                refresh = true;
              }
            }

            if (refresh)
            {
              RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

              if (recyclerAdapter != null)
              {
                recyclerAdapter.notifyDataSetChanged();
                return true;
              }
            }
          }

          break;
        }
        case 11: // download and play
        {
          // Download-and-play wraps a PLAY intent for this track, with the playlist id, manager
          // prefix, title and a nested playlist-load PendingIntent, into a PendingIntent the cache
          // service receives with the download.
          Playlist p = playlist; // snapshot member field

          if (p != null)
          {
            AudioItem trackToDownload = p.getItem(trackNum);

            if (trackToDownload != null)
            {
              boolean canDownload = trackToDownload.isDownloadable();
              boolean isStreaming = trackToDownload.type.isLiveStream();

              if (canDownload && !isStreaming)
              {
                // Each PendingIntent gets its own request code from RequestCodes.next(), so one
                // made for an earlier track with the same action is not matched and reused.
                int requestCode = RequestCodes.next();

                // Construct the main intent that will load and play the current track.
                Playlist audioList = p;
                String audioTitle = trackToDownload.title;
                Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);

                playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackNum);
                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                if (audioList != null)
                {
                  playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", audioList.id);
                }

                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132127_PlaylistManager.getActionPrefix());

                if (audioTitle != null && !audioTitle.isEmpty())
                {
                  playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", audioTitle);
                }

                // Tell AudioService how to load the playlist in case it's not loaded.
                Intent loadIntent = Radio132127_PlaylistManager.createLoadIntent(this, "Radio132127_playlist.json");
                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // Package this intent into an object that can be invoked later (after optionally downloading the file).
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                // getService can return null. The user then sees an error and no download is
                // requested.
                if (pendingPlayIntent != null)
                {
                  // With the bound cache service the call is direct. Otherwise an explicit
                  // DOWNLOAD intent carries the same URI, the autoplay flag and the pending play
                  // intent.
                  if (audioCacheService != null)
                  {
                    audioCacheService.downloadFile(trackToDownload.uri, false, true, pendingPlayIntent);
                  }
                  else
                  {
                    // Call the audio cache service to download the file and autoplay it later
                    Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", trackToDownload.uri);
                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                  }
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }

                String eventName = buildEventName();
                String activity = getActivityTitleForAnalytics();
                return true;
              }
            }
          }

          break;
        }
        case 12: // download
        {
          Playlist p = playlist; // snapshot member field

          if (p != null)
          {
            AudioItem trackToRemove = p.getItem(trackNum);

            if (trackToRemove != null)
            {
              boolean canDownload = trackToRemove.isDownloadable();
              boolean isStreaming = trackToRemove.type.isLiveStream();

              // Live streams and items that are not downloadable start nothing. The case breaks
              // and the method still returns true.
              if (canDownload && !isStreaming)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.startDownload(trackToRemove.uri);
                }
                else
                {
                  // Call the audio cache service to download the file
                  Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", trackToRemove.uri);
                  intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                  startService(intent);
                }

                return true;
              }
            }
          }

          break;
        }
        case 13: // cancel download
        {
          Playlist p = playlist; // snapshot member field

          // Cancel needs the bound cache service, since there is no intent route for it here.
          if (p != null && audioCacheService != null)
          {
            AudioItem trackToCancel = p.getItem(trackNum);

            if (trackToCancel != null)
            {
              audioCacheService.cancelDownload(trackToCancel.uri);
              return true;
            }
          }

          break;
        }
        case 19: // delete
        {
          Playlist p = playlist; // snapshot member field

          if (p != null)
          {
            AudioItem trackToDelete = p.getItem(trackNum);

            if (trackToDelete != null)
            {
              // Delete goes direct to the bound cache service, or as a DELETE intent naming the
              // URI when the service is not bound.
              if (audioCacheService != null)
              {
                audioCacheService.deleteCached(trackToDelete.uri);
              }
              else
              {
                // Call the audio cache service to delete the file.
                Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", trackToDelete.uri);
                startService(intent);
              }

              return true;
            }
          }

          break;
        }
        default:
          // Unknown groups go to the superclass. An item id of -1 skips the switch and also
          // reaches the superclass.
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;

    // Before Android 6.0 (API 23) write-settings access is not granted at run time, so true is
    // returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  private boolean isPhoneDevice()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules a device out.
    boolean isPhoneDevice = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return isPhoneDevice;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Coming back from the write-settings screen: if access is now granted and a request is
    // pending, the storage step resumes with the saved values. Otherwise the pending state is
    // cleared. The superclass sees every result.
    switch (requestCode)
    {
      case WRITE_SETTINGS_REQUEST:

        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          {
            requestStoragePermission(pendingRequestCode, pendingRingtoneType);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void requestSettingsPermission(int requestCode, int ringtoneType)
  {
    // Parks the request, then explains why settings access is needed. OK opens the system
    // write-settings page for the package in the data URI. Cancel, back or any other button clears
    // the parked request.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    String permissionRequestText = getString(R.string.write_settings_permission_request);

    showPermissionDialog(permissionRequestText, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int buttonId)
      {
        switch (buttonId)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.fenvetor.virginia"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          default:
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  private void requestStoragePermission(int requestCode, int ringtoneType)
  {
    // Three outcomes. Permission missing with a rationale due goes through an explanation dialog.
    // Permission missing otherwise asks directly. Permission granted sets the sound at once and
    // clears the parked request.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String permissionRequestText = getString(R.string.file_save_permission_request);

        showPermissionDialog(permissionRequestText, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int buttonId)
          {
            switch (buttonId)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The field is read here because this listener runs after the dialog closes. It
                // still holds the code stored at the top of the method.
                ActivityCompat.requestPermissions(Radio132127.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // Example: request code 2 gives TYPE_NOTIFICATION. None of the three RingtoneManager types
      // is 0, so an unknown code leaves type 0 and nothing is set.
      int type = 0;

      switch (requestCode)
      {
        case RINGTONE_PERM_REQUEST:
          type = RingtoneManager.TYPE_RINGTONE;
          break;
        case NOTIFICATION_SOUND_PERM_REQUEST:
          type = RingtoneManager.TYPE_NOTIFICATION;
          break;
        case ALARM_SOUND_PERM_REQUEST:
          type = RingtoneManager.TYPE_ALARM;
          break;
      }

      if (type != 0)
      {
        setRingtone(ringtoneType, type);
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    // A denied or empty result sets nothing. The result arrays are empty when the request was
    // interrupted. The parked request is cleared afterwards for every code, including those
    // forwarded to the superclass.
    int ringtoneType = 0;

    switch (requestCode)
    {
      case RINGTONE_PERM_REQUEST:
      {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setRingtone(pendingRingtoneType, ringtoneType);
        }

        break;
      }
      case NOTIFICATION_SOUND_PERM_REQUEST:
      {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setRingtone(pendingRingtoneType, ringtoneType);
        }

        break;
      }
      case ALARM_SOUND_PERM_REQUEST:
      {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setRingtone(pendingRingtoneType, ringtoneType);
        }

        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share okListener, which tells them apart by button id. cancelListener covers
    // dismissal by back or by touching outside.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  private void setRingtone(int trackNum, int type)
  {
    // Checks, in order: mounted external storage, a playlist, an item at a valid index, not a live
    // stream, and ringtones only on phones. It then hands the item, folder and type to
    // SetRingtoneService. Each failed check shows a toast instead.
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      // We can read and write the media.

      AudioItem removeMessageToSend = null;
      Playlist p = playlist; // Take a snapshot of the member field

      if (p != null)
      {
        if (p.isValidIndex(trackNum))
        {
          removeMessageToSend = p.getItem(trackNum);
        }

        if (removeMessageToSend != null)
        {
          if (removeMessageToSend.type.isLiveStream())
          {
            // Don't allow streamed files to be used as ringtones.

            String typeName = ringtoneTypeName(type);

            String cannotUseAsRingtoneFormat = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, cannotUseAsRingtoneFormat, Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
          {
            // Don't allow ringtones on non-phone devices.

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Start a service to handle setting the ringtone in the background.

            AudioItem item = removeMessageToSend;
            String audioFolder = p.folder;
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", audioFolder);
            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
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
      // Either the storage is read-only or not available.
      // We can't read or write the media so we cannot write the ringtone.

      String cannotUseAsRingtoneFormat = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
      Toast.makeText(this, cannotUseAsRingtoneFormat, Toast.LENGTH_LONG).show();
    }
  }

  private String ringtoneTypeName(int type)
  {
    String typeName;

    // Only the three types used in this activity are accepted. Any other value throws, so callers
    // must pass one of them.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  private static String buildEventName()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private SharedPreferences getAudioPreferences()
  {
    // A private preferences file opened by name, holding PLAYLIST_MODE and REPEAT_MODE. It differs
    // from getPreferences, which savePlaybackState uses and which is tied to this activity's class
    // name.
    return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Closing it by
    // OK or by cancelling clears showingTrackInfo, so it is not restored after recreation.
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
      case DIALOG_GET_TRACK_INFO:
      {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface log)
          {
            // Cancelling the spinner cancels the running lookup and removes the dialog, so the
            // next request builds a new one. With no task running, cancelling just closes it.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return pd;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int actionBarColor)
  {
    // -1 means no primary colour was found. The action bar colour is still passed on, and
    // applyThemeColors treats -1 as a request for the theme's text colour.
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;

      LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (audioControlsLayout != null)
      {
        audioControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(actionBarColor);
  }

  private void applyThemeColors(int controlBaseColor)
  {
    // Get the control color (used by player controls and other items)
    if (controlBaseColor == -1)
    {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (toolbarThemeId != 0)
      {
        controlBaseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        controlColor = controlBaseColor;
      }
    }
    else
    {
      controlColor = controlBaseColor;
    }

    blendedControlColor = controlColor;

    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (toolbarThemeId != 0)
    {
      blendedControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
    }

    ImageView image = (ImageView) findViewById(R.id.play);

    if (image != null)
    {
      image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);

    if (image != null)
    {
      image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTextView = (TextView) findViewById(R.id.track_title);

    if (trackTextView != null)
    {
      trackTextView.setTextColor(controlColor);
    }

    TextView timeTv = (TextView) findViewById(R.id.time_current);

    if (timeTv != null)
    {
      timeTv.setTextColor(controlColor);
    }

    image = (ImageView) findViewById(R.id.stop);

    if (image != null)
    {
      image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps the list position current whichever way the user leaves.
    // configRetained is reset so that only a retain call after this pause marks a configuration
    // change.
    savePlaybackState();
    configRetained = false;
  }

  private void savePlaybackState()
  {
    // Stores the first fully visible row (0 when none is), plus the playlist's playback state name
    // and current index. refreshPlaylistView reads listIndex back to restore the scroll position.
    if (layoutManager != null)
    {
      int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (lastVisiblePosition == -1)
      {
        lastVisiblePosition = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor != null)
        {
          prefsEditor.putInt("listIndex", lastVisiblePosition);

          if (playlist != null)
          {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the pause finishes.
          prefsEditor.commit();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio132127_activity_title);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Binding uses BIND_AUTO_CREATE, so the service is created if needed. The request flag is set
    // at once so another onStart before the connection arrives does not bind a second time.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to audio service
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;

      Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
      bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // Create and register the Audio Service receiver.
    if (audioReceiver == null)
    {
      // Create the filter
      IntentFilter audioFilter = new IntentFilter(AudioServiceReceiver.Actions.BROADCAST_AUDIO_STATE_CHANGED);
      audioFilter.addAction(AudioServiceReceiver.Actions.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      audioFilter.addAction(AudioServiceReceiver.Actions.BROADCAST_POSITION_CHANGED);
      audioFilter.addAction(AudioServiceReceiver.Actions.BROADCAST_TRACK_CHANGED);
      audioFilter.addAction(AudioServiceReceiver.Actions.BROADCAST_ERROR);
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate the receiver and register it
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    // Create and register the SetRingtone Service receiver.
    if (setRingtoneReceiver == null)
    {
      // Create the filter
      IntentFilter srFilter = new IntentFilter(SetRingtoneReceiver.Actions.BROADCAST_RINGTONE_SET);
      srFilter.addAction(SetRingtoneReceiver.Actions.BROADCAST_ERROR);
      srFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate the receiver and register it
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, srFilter);
      }
    }

    // Create and register the Playlist Manager receiver.
    if (playlistReceiver == null)
    {
      // Create the filter
      IntentFilter audioFilter = new IntentFilter(PlaylistManagerReceiver.Actions.BROADCAST_PLAYLIST_LOADED);
      audioFilter.addAction(PlaylistManagerReceiver.Actions.BROADCAST_PLAYLIST_NOT_LOADED);
      audioFilter.addAction(PlaylistManagerReceiver.Actions.BROADCAST_PLAYLIST_SAVED);
      audioFilter.addAction(PlaylistManagerReceiver.Actions.BROADCAST_PLAYLIST_EXPANDED);
      audioFilter.addAction(PlaylistManagerReceiver.Actions.BROADCAST_ERROR);
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate the receiver and register it
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, audioFilter);
      }
    }

    // Refreshes the controls when the service is still connected from before. A new binding
    // refreshes them again in onServiceConnected.
    syncPlaybackUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running lookup. If it was running at save time, onSaveInstanceState has already
    // stored trackInfoItem, so it can be started again after recreation.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Runs only when the activity is being recreated for a configuration change. onPause resets
    // the flag.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The info dialog's scroll offset is read and saved only while it is showing. onCreate reads
    // it back with a default of 0.
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scroll = trackInfoView.findViewById(R.id.scrollview);

      if (scroll != null)
      {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStop()
  {
    // Order: save the playlist unless the manager is already saving or expanding, cancel the cache
    // sync, unbind the service, remove the receivers, then stop the UI timers and drop the cached
    // views.
    super.onStop();

    if (playlistExpandable && !Radio132127_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding whenever a bind was only requested also releases a binding whose connection has
    // not arrived yet.
    if (serviceBound || serviceBindRequested)
    {
      // Unbind from the audio service.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Blinking and progress updates stop while the screen is away; the next start resumes them.
    blinkTask.stop();
    if (currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
      currentTimeView.removeCallbacks(progressUpdater);
    }

    // With trackTitleView null, syncPlaybackUi sets the title again on the next start, and seekBar
    // is looked up again on the next Stopped broadcast.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isReachable(this, "material");
  }

  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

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
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Dialog 2 is filled from the trackInfo fields, and each section is hidden when its text is
    // empty. Dialog 3 starts the lookup: stream info for live streams, a file descriptor for
    // assets, a remote read for other tracks.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (titleTextView != null)
          {
            // An empty or missing title shows the track_has_no_title text instead.
            String titleToUse = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title);
            titleTextView.setText(titleToUse);
          }

          // Artist information
          View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeadingTextView != null)
            {
              artistHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (artistLineTextView != null)
            {
              artistLineTextView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeadingTextView != null)
            {
              artistHeadingTextView.setVisibility(View.GONE);
            }

            if (artistLineTextView != null)
            {
              artistLineTextView.setVisibility(View.GONE);
            }

            if (artistTextView != null)
            {
              artistTextView.setVisibility(View.GONE);
            }
          }

          // Album information
          View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeadingTextView != null)
            {
              albumHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (albumLineTextView != null)
            {
              albumLineTextView.setVisibility(View.VISIBLE);
            }

            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeadingTextView != null)
            {
              albumHeadingTextView.setVisibility(View.GONE);
            }

            if (albumLineTextView != null)
            {
              albumLineTextView.setVisibility(View.GONE);
            }

            if (albumTextView != null)
            {
              albumTextView.setVisibility(View.GONE);
            }
          }

          // Year information
          View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeadingTextView != null)
            {
              yearHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (yearLineTextView != null)
            {
              yearLineTextView.setVisibility(View.VISIBLE);
            }

            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeadingTextView != null)
            {
              yearHeadingTextView.setVisibility(View.GONE);
            }

            if (yearLineTextView != null)
            {
              yearLineTextView.setVisibility(View.GONE);
            }

            if (yearTextView != null)
            {
              yearTextView.setVisibility(View.GONE);
            }
          }

          // Shoutcast information
          View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeadingTextView != null)
            {
              shoutcastHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (shoutcastLineTextView != null)
            {
              shoutcastLineTextView.setVisibility(View.VISIBLE);
            }

            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeadingTextView != null)
            {
              shoutcastHeadingTextView.setVisibility(View.GONE);
            }

            if (shoutcastLineTextView != null)
            {
              shoutcastLineTextView.setVisibility(View.GONE);
            }

            if (shoutcastTextView != null)
            {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeadingTextView != null)
            {
              descriptionHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (descriptionLineTextView != null)
            {
              descriptionLineTextView.setVisibility(View.VISIBLE);
            }

            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The scroll offset is applied in a posted runnable, after the dialog's content has
              // been laid out.
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scroll != null)
              {
                scroll.post(new Runnable(){
                  @Override
                  public void run()
                  {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeadingTextView != null)
            {
              descriptionHeadingTextView.setVisibility(View.GONE);
            }

            if (descriptionLineTextView != null)
            {
              descriptionLineTextView.setVisibility(View.GONE);
            }

            if (descriptionTextView != null)
            {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }

        break;
      }
      case DIALOG_GET_TRACK_INFO:
      {
        AudioItem item = trackInfoItem;

        if (item != null)
        {
          if (item.type.isLiveStream()) // Only get shoutcast information for streams.
          {
            String title = item.uri;
            String url = title;

            // A URL whose last lookup failed is not fetched again. The dialog then opens at once
            // with empty stream details.
            if (isNewHtml(url))
            {
              trackInfoItem = item;
              StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener()
              {
                @Override
                public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
                {
                  showTrackInfo(item, shoutcastInfo);
                }

                @Override
                public final void onError(String url, int code)
                {
                  // Only codes -3 and -1 keep the url in lastBadHtml; all other codes are ignored.
                  if (code == -3 || code == -1)
                  {
                    lastBadHtml = url;
                  }
                }
              });
              // The task is stored so that cancelling the spinner or destroying the activity can
              // cancel it.
              trackInfoTask = task;
              task.execute(url);
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            trackInfoItem = item;
            TrackInfoCallback onLoaded = new TrackInfoCallback()
            {
              @Override
              public final void onTrackInfo(TrackInfo trackInfo)
              {
                // Runs when the asset or remote read completes. The spinner is removed and the
                // fields cleared before the info dialog is shown.
                removeDialog(DIALOG_GET_TRACK_INFO);
                hideTrackInfoProgress();
                trackInfoTitle = item.title;
                // With no track info, artist, album and year are blanked.
                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
              }
            };

            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(onLoaded);
              trackInfoTask = task;

              try
              {
                String fileName = item.uri;
                // Asset paths are relative to the playlist folder. Example: folder "F" and URI
                // "a.mp3" open "F/a.mp3". An empty folder leaves the URI alone.
                String audioFolder = playlist != null ? playlist.folder
                    : "Radio132127/radio_playlist_516165_504518_132127";

                if (audioFolder != null && !"".equals(audioFolder))
                {
                  fileName = audioFolder + "/" + fileName;
                }

                AssetFileDescriptor afd = getAssets().openFd(fileName);
                task.execute(afd);
              }
              catch (IOException e1)
              {
                // A missing asset clears the lookup state and posts ShowTrackInfoTask to the main
                // handler, so it runs after onPrepareDialog returns.
                e1.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new ShowTrackInfoTask(this, item));
                }
              }
            }
            else // Get metadata for remote file track.
            {
              RemoteInfoTask task = new RemoteInfoTask(onLoaded);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else
        {
          // With no item to look up, TrackInfoFailedTask is posted to the main handler.
          if (handler != null)
          {
            handler.post(new TrackInfoFailedTask(this));
          }
        }

        break;
      }
      default:
        break;
    }
  }

  private void showToast(String message)
  {
    // Empty or null messages are ignored.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestart()
  {
    // Back from the stopped state, the manager's status is read again. An EXPANDED status expands
    // once more, and a SAVED one reloads the file if it is under a day old (86,400,000 ms).
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio132127_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(1000 * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
    // Deliberately does not call the super class.
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        // Play hands this playlist to the service and sends PLAY with the current index, or 0 when
        // there is no playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int track = playlist != null ? playlist.getCurrentIndex() : 0;
          int playerType = 3;
          intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", track);
          intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", playerType);

          // Send the play intent to the audio service.
          startService(intent);

          String eventName = buildEventName();
          String activity = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          // Send the pause intent to the audio service.
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          // Send the stop intent to the audio service.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // Send the prev intent to the audio service.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // Without the service on this playlist, only the local current index moves, and the list
          // is redrawn to show it.
          playlist.previous();
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        // Send the next intent to the audio service.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
        // resolvePlaylistMode reports.
        Playlist.ShuffleMode currentMode = resolvePlaylistMode();
        Playlist.ShuffleMode newMode;

        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          newMode = Playlist.ShuffleMode.SHUFFLE;
          String message = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(newMode, message);
        }
        else
        {
          newMode = Playlist.ShuffleMode.SEQUENTIAL;
          String message = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(newMode, message);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
        // it starts from OFF.
        Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.RepeatMode newMode;

        switch (currentMode)
        {
          case OFF:
            newMode = Playlist.RepeatMode.ONE_TRACK;
            String message = getString(R.string.repeating_current_song);
            setRepeatMode(newMode, message);
            break;
          case ONE_TRACK:
            newMode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(newMode, message);
            break;
          case ALL_TRACKS:
            newMode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(newMode, message);
            break;
        }
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
  {
    // Sets the mode on the local playlist and on the service's playlist, which may be the same
    // object. It is then persisted under PLAYLIST_MODE, where resolvePlaylistMode reads it first.
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;
    }

    Playlist playing = audioService != null ? audioService.getPlaylist() : null;

    if (playing != null)
    {
      playing.shuffleMode = newMode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null)
      {
        prefsEditor.putString("PLAYLIST_MODE", newMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode newMode, String message)
  {
    // Pushes the mode to the service and to the local playlist, then persists it under
    // REPEAT_MODE.
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = newMode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null)
      {
        prefsEditor.putString("REPEAT_MODE", newMode.name());
        prefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Set the track title visible in the app.
   */
  private void setTrackTitle(String displayTitle)
  {
    // statusText keeps the shown title so it can be saved with the instance state and compared
    // against no_track.
    statusText = displayTitle;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(displayTitle);
    }
  }

  private void setTimeText(String timeString)
  {
    // The view is looked up lazily, and text is dropped while it is not found.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(timeString);
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only while playing and while the service holds this playlist. Otherwise play
    // shows. Once both views are found, exactly one is visible.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private void playTrack(int trackNum)
  {
    // The playlist's current index is set first so the service sees the right item. PLAY is sent
    // only when the adapter has an item at that index and the service is connected.
    Playlist p = playlist; // snapshot member field

    if (p != null)
    {
      p.setCurrentIndex(trackNum);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;

    if (audioItem != null)
    {
      AudioService service = audioService;

      if (service != null)
      {
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoStart(false);

        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackNum);

        // Send the play intent to the audio service.
        startService(intent);
        // Clearing the cached title view makes the next syncPlaybackUi set the title again.
        trackTitleView = null;

        // If the connection has dropped, the play intent is reused to bind again, and
        // onServiceConnected then refreshes the controls.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
          syncPlaybackUi();
        }
      }
    }
  }

  private Playlist.ShuffleMode resolvePlaylistMode()
  {
    // The stored preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
    // Enum.valueOf throws on a stored name that is not a ShuffleMode constant.
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

    if (storedMode != null)
    {
      mode = Playlist.ShuffleMode.valueOf(storedMode);
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void loadPlaylist(long maxAge)
  {
    // Asks the manager to load the JSON file with maxAge ms as its age limit. The answer arrives
    // at PlaylistManagerReceiver, where NOT_LOADED triggers expandPlaylist.
    Intent intent = new Intent("com.fenvetor.virginia.Radio132127.PlaylistManager.action.LOAD", null, this, Radio132127_PlaylistManager.class);
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132127_playlist.json");
    intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    // The playlist is handed to the manager through its static setter before the SAVE intent,
    // because the intent only carries the file name.
    Intent saveIntent = new Intent("com.fenvetor.virginia.Radio132127.PlaylistManager.action.SAVE", null, this, Radio132127_PlaylistManager.class);
    saveIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132127_playlist.json");
    Radio132127_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void expandPlaylist()
  {
    // Seeds the manager with a playlist built from folder, id and modes alone. The four resource
    // array ids tell it which tracks to expand and save. The spinner starts now and stops on
    // EXPANDED or ERROR_EXPANDING.
    Intent expandIntent = new Intent("com.fenvetor.virginia.Radio132127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132127_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio132127/radio_playlist_516165_504518_132127";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = resolvePlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio132127_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132127_track_files);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132127_track_titles);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132127_track_descriptions);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132127_track_types);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132127_playlist.json");
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshProgress();
  }

  private void startRefreshProgress()
  {
    // Before the menu item exists, the request is remembered and replayed by onCreateOptionsMenu.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressPending = false;
    }
    else
    {
      startProgressPending = true;
    }
  }

  private void stopRefreshProgress()
  {
    // The pending flag is cleared even when there is no menu item, so a later menu creation does
    // not start a spinner.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    startProgressPending = false;
  }

  private void refreshPlaylistView()
  {
    // Creates the adapter on first use or gives the existing one the new playlist. It then
    // restores the saved scroll row and runs pending auto-play by the same rule as
    // onServiceConnected.
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      // Set up an adapter
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132127);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      int lastVisiblePosition = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(lastVisiblePosition);
      }
    }

    Playlist p = playlist;

    if (p != null)
    {
      AudioService a = audioService;

      if (a != null)
      {
        // Launch auto-play runs only when the service is stopped, or paused on a different
        // playlist. Either way the request is used up.
        if (autoPlayTrack >= 0)
        {
          boolean samePlaylist = p.isSameAs(a.getPlaylist());

          // Plays only when the service is stopped, or paused on a different playlist. The track
          // request is used up either way.
          if (a.isStopped() || (a.isPaused() && !samePlaylist))
          {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
        }
        else if (autoPlayOnStart)
        {
          boolean samePlaylist = p.isSameAs(a.getPlaylist());

          if (a.isStopped() || (a.isPaused() && !samePlaylist))
          {
            playTrack(0);
          }
        }
        else
        {
          // With no request pending, the method returns before clearing autoPlayOnStart.
          return;
        }

        autoPlayOnStart = false;
      }
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the current track
   * position when the service is already playing an equivalent playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    AudioService service = audioService; // Make a snapshot of the member field.

    if (service != null && newPlaylist != null)
    {
      Playlist oldPlaylist = service.getPlaylist();

      if (oldPlaylist != null)
      {
        Playlist.prepare();

        // When the service's playlist differs from this activity's, it continues only if the old
        // playlist is equivalent to the new one. The service's current track is then carried into
        // the new playlist.
        if (!oldPlaylist.isEqualTo((Object) playlist))
        {
          if (!oldPlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          int index = oldPlaylist.getCurrentIndex();

          // If the old index no longer points at the service's current item, the new playlist is
          // searched by item and then by URI. Example: the item sits at 5 in the new list while
          // the old index was 3, so 5 is set.
          if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), service.getCurrentItem()))
          {
            AudioItem current = service.getCurrentItem();

            if (current != null)
            {
              index = newPlaylist.indexOf(current);

              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index of -1 or out of range leaves the new playlist's current index alone.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist inherits the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playbackState = service.getState();
      }

      service.setPlaylist(newPlaylist);
      service.playerType = 3;
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service, a non-empty name and a file present at the path the
    // service reports.
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewHtml(String html)
  {
    // True for any non-null URL other than the last one that failed. Null gives false.
    boolean isNewHtml = false;

    if (html != null)
    {
      isNewHtml = !html.equals(lastBadHtml);
    }

    return isNewHtml;
  }

  /**
   * Ends the track info lookup, so that it is not saved with the instance state and started
   * again. Called by the track info helpers.
   */
  void hideTrackInfoProgress()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** Shows a newly filled track info dialog from its top. */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /** Called by the track info helpers just before dialog 2 is shown; nothing more to do here. */
  void prepareTrackInfoDialog()
  {
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
  {
    // The task fields are cleared first so the lookup is not resumed after recreation. The dialog
    // work is posted to the main handler.
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);
          String shoutcastText = "";

          // An identity match with ShoutcastInfo.empty() covers the empty value passed when the
          // URL is not fetched. Only the item title is shown then.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
          {
            trackInfoTitle = item.title;
            shoutcastText = "";
          }
          else
          {
            String lineSeparator = System.getProperty("line.separator");

            String description = shoutcastInfo.getSongTitle();

            if (description.length() > 0)
            {
              // A song title adds a blank line under the item title. Example: "Station" and "Song"
              // give "Station", an empty line, then "Song".
              trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // A non-zero status reads as online. The stream text then lists status, current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String status = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            shoutcastText = status + lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }

          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * seekBar is looked up only on a Stopped broadcast, so before that the progress loop and
   * position broadcasts update only the time text.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Drops every broadcast unless the service holds this playlist. State changes update title,
   * buttons, blinking and progress, then redraw the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if (Actions.BROADCAST_AUDIO_STATE_CHANGED.equals(action))
      {
        String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        int playerType = intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

        // A missing or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          case Preparing:
            // Update the title in the app
            if (audioService != null)
            {
              String nowPlaying = audioService.getNowPlayingText();
              setTrackTitle(nowPlaying);
            }

            updatePlayPauseButtons(true);

            // Leaving pause stops the blink and makes the time text visible again, since the timer
            // may have left it hidden.
            if (blinkTask != null)
            {
              if (currentTimeView != null)
              {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);

            if (blinkTask != null)
            {
              if (currentTimeView != null)
              {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTask != null)
            {
              blinkTask.start();
            }

            break;
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);

            if (blinkTask != null)
            {
              if (currentTimeView != null)
              {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            // Stopped blanks the title unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(Radio132127.this.getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;
          default:
            break;
        }

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

        if (recyclerAdapter != null)
        {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else if (Actions.BROADCAST_POSITION_CHANGED.equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if (Actions.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
      {
        String displayTitle = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

        // Empty text becomes no_track. While the service is stopped, real text is blanked unless
        // the title already shows no_track.
        if (displayTitle == null || displayTitle.length() == 0)
        {
          displayTitle = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          if (statusText != null && !statusText.equals(Radio132127.this.getString(R.string.no_track)))
          {
            displayTitle = "";
          }
        }

        // Update the title in the app
        setTrackTitle(displayTitle);
      }
      else if (Actions.BROADCAST_ERROR.equals(action))
      {
        String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }

    /**
     * Action strings matched by the filter built in onStart. Senders must broadcast these exact
     * values.
     */
    public final class Actions
    {
      public static final String BROADCAST_AUDIO_STATE_CHANGED = "com.fenvetor.virginia.broadcast.STATE_CHANGED";
      public static final String BROADCAST_TRACK_CHANGED = "com.fenvetor.virginia.broadcast.TRACK_CHANGED";
      public static final String BROADCAST_POSITION_CHANGED = "com.fenvetor.virginia.broadcast.POSITION_CHANGED";
      public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED";
      public static final String BROADCAST_ERROR = "com.fenvetor.virginia.broadcast.ERROR";

      private Actions()
      {
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's set and error broadcasts. Neither branch
   * changes the UI.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if (Actions.BROADCAST_RINGTONE_SET.equals(action))
      {
        // The ringtone was set.
      }
      else if (Actions.BROADCAST_ERROR.equals(action))
      {
        // An error occurred.
      }
    }

    public final class Actions
    {
      public static final String BROADCAST_RINGTONE_SET = "com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET";
      public static final String BROADCAST_ERROR = "com.fenvetor.virginia.SetRingtoneService.ERROR";

      private Actions()
      {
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
   * Handles the manager's replies. A loaded or expanded playlist replaces this one, gets repeat
   * OFF and the resolved shuffle mode, and is synced to the service and shown. NOT_LOADED starts
   * an expansion, and ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (Actions.BROADCAST_PLAYLIST_LOADED.equals(action))
      {
        // Update the UI to show the newly loaded playlist.
        boolean createFromSavedState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

        Playlist newPlaylist = Radio132127_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Save the new playlist for future use.
          savePlaylist();

          // Update the service with the new playlist.
          if (createFromSavedState)
          {
            // createFromSavedState was computed before the playlist was replaced. It is true when
            // the service had no playlist, or held one equivalent to the old list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();

          if (audioService != null)
          {
            // As in onServiceConnected, a service paused on this playlist restarts the blinking
            // time text.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkTask != null)
              {
                blinkTask.start();
              }
            }
          }
        }
      }
      else if (Actions.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
      {
        // Kick off playlist expansion.
        expandPlaylist();
      }
      else if (Actions.BROADCAST_PLAYLIST_EXPANDED.equals(action))
      {
        // Update the UI to show the new playlist.
        boolean createFromSavedState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

        Playlist newPlaylist = Radio132127_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          // Update the service with the expanded and saved playlist.
          if (createFromSavedState)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshProgress();
      }
      else if (Actions.BROADCAST_PLAYLIST_SAVED.equals(action))
      {
        // Do nothing.
      }
      else if (Actions.BROADCAST_ERROR.equals(action))
      {
        String statusCode = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

        if (statusCode != null)
        {
          // An unknown STATUS name makes valueOf throw. Only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

          switch (status)
          {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }

    /**
     * Action strings matched by the filter built in onStart for the manager's broadcasts.
     */
    public final class Actions
    {
      public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.virginia.Radio132127.PlaylistManager.broadcast.PLAYLIST_LOADED";
      public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.virginia.Radio132127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.virginia.Radio132127.PlaylistManager.broadcast.PLAYLIST_SAVED";
      public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.virginia.Radio132127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      public static final String BROADCAST_ERROR = "com.fenvetor.virginia.Radio132127.PlaylistManager.broadcast.ERROR";

      private Actions()
      {
      }
    }
  }

  private void syncPlaybackUi()
  {
    // Acts only when the service holds this playlist. Without a loaded track the time reads 0:00.
    AudioService audio = audioService; // snapshot member field

    if (audio != null && isPlayingThisPlaylist())
    {
      if (audio.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audio.getNowPlayingText());
        }

        int position = audio.getPosition();

        if (position != -1)
        {
          setTimeText(TimeFormatter.format(position));
        }
        else
        {
          setTimeText("0:00");
        }

        if (audio.isPlaying() && currentTimeView != null)
        {
          // Removing any queued copy before reposting keeps repeated calls from queuing a second
          // progress loop on the time view.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audio.isPlaying());
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // True only when both the service and playlist exist and isSameAs matches this playlist to the
    // service's.
    AudioService audio = audioService; // snapshot member field
    Playlist p = playlist; // snapshot member field
    Playlist playing = audio != null && p != null ? audio.getPlaylist() : null;
    boolean isThePlayingPlaylist = audio != null && p != null && p.isSameAs(playing);
    return isThePlayingPlaylist;
  }

  /**
   * The view of the audio page.
   */
  protected RecyclerView recyclerView;
  /**
   * Created in onCreate. savePlaybackState and refreshPlaylistView use it to store and restore the
   * scroll row.
   */
  protected LinearLayoutManager layoutManager;
  private Playlist playlist; // Permanent playlist for this audio activity.
  private PlaylistLoader trackCacheLoader;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  private View trackInfoView;
  /**
   * Contents of the info dialog, saved and restored with the instance state so the dialog can be
   * rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream lookup that failed with code -3 or -1, which isNewHtml skips. It is
   * volatile so writes are visible across threads.
   */
  volatile String lastBadHtml;

  /**
   * True when the track arrays must be expanded by the manager. It chooses load versus build in
   * onCreate and gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean autoPlayOnStart;
  private boolean configRetained;

  private MenuItem refreshItem;
  /**
   * Set when a refresh spinner was requested before the menu item existed. Saved with the instance
   * state.
   */
  private boolean startProgressPending;
  /**
   * Keeps the refresh menu item. Only expandable playlists set it.
   */
  private boolean refreshActionNeeded;
  private String statusText;
  boolean showingTrackInfo;

  private TextView trackTitleView;

  /**
   * Walks every playlist item in the background, reconciling cache entries with settings and
   * playback. Unpinned downloads get setFlag(true) when caching is on and the file exists, or are
   * reset to NONE. Pinned entries lose the flag otherwise. The result tells onPostExecute whether
   * to redraw.
   */
  final class CacheSyncTask extends AsyncTask
  {
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean damaged = false;
      Playlist p = playlist; // Take a snapshot of the member field

      // Without a playlist or a bound cache service nothing is checked, and false is returned.
      if (p == null || audioCacheService == null)
      {
        if (p != null)
        {
          AudioCacheService cache = audioCacheService;
        }
      }
      else
      {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null)
        {
          boolean thisPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentTrack = thisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          int i = 0;

          while (i < count && !isCancelled())
          {
            final AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;
              boolean isPlaying = item.matches(currentTrack);

              if (audioCacheService.isInCache(uri))
              {
                CacheItem cache = audioCacheService.getCacheItem(uri);

                if (!cache.pinned)
                {
                  if (cache.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean okayToKeep = keepCached && cachedFileExists(cache.fileName);

                    if (okayToKeep)
                    {
                      audioCacheService.setFlag(uri, true);
                    }
                    else
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                    }

                    damaged = true;
                  }
                }
                else if (!keepCached || !cachedFileExists(cache.fileName))
                {
                  audioCacheService.setFlag(uri, false);
                  damaged = true;
                }

                CacheItem.CacheState state = cache.state;

                // A QUEUED item with auto-download on starts downloading when downloadable and not
                // a live stream. Otherwise an entry left as PLAYING or STREAMING that is not this
                // playlist's playing track becomes STOPPED.
                if (!autoDownload || state != CacheItem.CacheState.QUEUED)
                {
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!thisPlaylistPlaying || !isPlaying)
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                      damaged = true;
                    }
                  }
                }
                else if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  audioCacheService.startDownload(item.uri);
                }
              }

              // The track this playlist is playing is marked STREAMING or PLAYING while sound
              // runs, PAUSED when paused, and left alone when stopped.
              if (thisPlaylistPlaying && isPlaying)
              {
                boolean playing = audioService.isPlaying();

                if (playing)
                {
                  boolean streaming = audioService.isStreaming();
                  CacheItem.CacheState state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  audioCacheService.setState(uri, state);
                  damaged = true;
                }
                else
                {
                  boolean paused = audioService.isPaused();

                  if (paused)
                  {
                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                    audioCacheService.setState(uri, state);
                    damaged = true;
                  }
                }
              }
            }

            ++i;
          }
        }
        else
        {
          // Without a bound audio service only the downloaded and flag checks run. Playback states
          // are left alone.
          int count = playlist.size();
          int i = 0;

          while (true)
          {
            if (i >= count || isCancelled())
            {
              break;
            }

            final AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (audioCacheService.isInCache(uri))
              {
                CacheItem cache = audioCacheService.getCacheItem(uri);

                if (!cache.pinned)
                {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    ++i;
                    continue;
                  }
                  else
                  {
                    boolean okayToKeep = keepCached && cachedFileExists(cache.fileName);

                    if (okayToKeep)
                    {
                      audioCacheService.setFlag(uri, true);
                    }
                    else
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                    }

                    damaged = true;
                  }
                }
                else if (keepCached && cachedFileExists(cache.fileName))
                {
                  ++i;
                  continue;
                }
                else
                {
                  audioCacheService.setFlag(uri, false);
                  damaged = true;
                }
              }
            }

            ++i;
          }
        }
      }

      return new Boolean(damaged);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * A cancelled task skips the redraw, and an unchanged result leaves the list as it is.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      boolean dataChanged = (Boolean) result;

      if (!isCancelled())
      {
        if (dataChanged && recyclerView != null)
        {
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
