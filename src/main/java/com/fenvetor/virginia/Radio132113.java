/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next intents and redrawing the title,
 * elapsed time and play/pause buttons from its local broadcasts. The playlist is either built at
 * once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio132113_PlaylistManager, whose broadcasts swap the new list into the shared playlist field
 * and hand it to the service through syncServicePlaylist. onStart binds the service and registers
 * the three receivers, and onStop saves, unbinds and unregisters them, so the receivers only run
 * between those two calls. Context-menu actions cover track info dialogs, cache downloads, sharing
 * and setting sounds, where the permissionRequest and ringtoneType fields carry a pending request
 * across the write-settings screen, the permission prompt and their result callbacks.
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
 * Serves as the click listener for the play, pause and stop buttons and as the item and
 * context-menu listener for the PlaylistAdapter it creates, so taps, row clicks and long-press
 * menus all land in this class and share its playlist and service fields.
 */
public class Radio132113 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

  private static boolean verbose = true;
  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable is its
   * only caller here and passes the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means the app-name resource has not been looked up yet; onCreate fills it, and the share
   * paths use it for the fallback "listening to" text built from the app name.
   */
  int appId = -1;

  private LocalBroadcastManager localBroadcast;
  private int layoutBackground;
  private boolean retaining;
  private boolean cacheBound;
  private String statusText;

  /**
   * Pending sound request: permissionRequest holds 1 (ringtone), 2 (notification) or 3 (alarm),
   * and ringtoneType holds the playlist position passed in from onContextItemSelected, not a
   * RingtoneManager type. Both go back to -1 once the request is carried out, refused or
   * cancelled, so -1 in either means nothing is pending.
   */
  private int permissionRequest = -1;
  private int ringtoneType = -1;
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView timeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called; together they stop onStart and playTrack from binding twice and tell
   * onStop whether unbindService is needed.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareIconShown = true;
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so the track info results and error runnables
   * posted to it run where views may be touched.
   */
  private final Handler handler = new Handler();
  private int screenRotation = -1;

  /**
   * audioService is null until playbackConnection connects and again after onDestroy;
   * audioCacheService is set only by cacheConnection. Most uses check for null, so actions either
   * fall back to plain intents or do nothing while unbound.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so a
   * null field means that receiver is not registered.
   */
  private Radio132113.AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Radio132113.TrackCacheSyncTask cacheSyncTask;

  // Track info stored as fields so they can be saved and restored.
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; captured from its ScrollView in onSaveInstanceState
   * and applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up while progress dialog 3 shows; cleared when a result or
   * error arrives or the dialog is cancelled. A non-null value after a restore makes onCreate
   * treat the info dialog as open.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running lookup task, kept so that cancelling dialog 3 or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared in onPrepareDialog: when a stream's URI equals this value, the info dialog opens with
   * empty server info instead of starting StreamInfoTask. volatile makes a write from any thread
   * visible to the UI thread that reads it.
   */
  volatile String lastBadHtml;

  /**
   * autoPlayFirst asks to start track 0 once list and service are ready and is set only on a fresh
   * launch not from a notification; refreshPending records a spinner asked for before the menu
   * existed; needRefresh keeps the refresh menu item; playlistExpandable means the list comes from
   * the playlist manager rather than straight from resources.
   */
  private boolean autoPlayFirst;
  private boolean refreshPending;
  private boolean needRefresh;
  private boolean playlistExpandable;
  private MenuItem refreshItem;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Position from the launching intent's "AutoPlayTrack" extra, read only on a fresh create; -1
   * means none. Whichever of updatePlaylistView and onServiceConnected first sees both a playlist
   * and a service consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  private Playlist playlist;
  private PlaylistLoader playlistLoader;

  /**
   * True while the info dialog (id 2) is meant to be open; set by showTrackInfo, cleared by that
   * dialog's OK and cancel handlers, and saved so onPrepareDialog refills it after a restore.
   */
  boolean showingTrackInfo;

  /**
   * Returns "radio_event"; it is called next to getActivityTitleForAnalytics on the play, refresh
   * and download paths.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_" + "event";
  }

  /**
   * Builds share text. Title "Song", artist "A", year "1999" gives "Song (A, 1999)"; title "Song",
   * album "B" gives "Song (B)". A shareable URI is appended after a space. With no title the URI
   * alone is used. A non-empty result is formatted through listening_to, so a null item yields an
   * empty text.
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean haveArtist = (artist != null && artist.length() > 0);
        final boolean haveAlbum = (album != null && album.length() > 0);
        final boolean haveYear = (year != null && year.length() > 0);
        // The parenthesis is added only when at least one of artist, album or year is non-empty;
        // the nested branches lead with the first field present and join the rest with commas.
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else {
            // We know we have year (have*** not all false).
            title += year;
          }

          title += ")";
        }

        if (item.hasShareableUri()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }

        description = title;
      } else {
        // Without a title the URI is used as is, with no hasShareableUri check; an item with
        // neither title nor URI gives the empty string.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) description = item.uri;
      }
    }

    // listening_to is a format string taking the description as its argument; an empty description
    // is returned unformatted so callers can detect it and substitute the app name.
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Last step before setRingtone. Records the request pair, then, with WRITE_EXTERNAL_STORAGE
   * already granted, sets the sound at once and clears the pair; without it, shows the rationale
   * dialog when the system asks for one, or else requests directly. In both request paths the
   * answer arrives in onRequestPermissionsResult, which reads the stored pair.
   */
  private void ensureStoragePermission(int requestCode, int ringtoneType) {
    permissionRequest = requestCode;
    this.ringtoneType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // showConfirmDialog wires this listener to both OK and Cancel, so the switch on which
        // tells them apart; only OK goes on to the system permission request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio132113.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequest = -1;
                Radio132113.this.ringtoneType = -1;
                return;
            }
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener,
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                Radio132113.this.ringtoneType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Request codes 1, 2 and 3 select the RingtoneManager type, and the stored position is
      // passed as setRingtone's first argument; any other code falls through and only clears the
      // pair.
      switch (requestCode) {
        case 1:
          setRingtone(this.ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(this.ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(this.ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequest = -1;
      this.ringtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, with the age limit in
   * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver, which falls back to expandPlaylist on the latter.
   */
  private void requestPlaylistLoad(long maxAgeMs) {
    Intent requestIntent = new Intent("com.fenvetor.virginia.Radio132113.PlaylistManager.action.LOAD", null,
        this, Radio132113_PlaylistManager.class);
    requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
        "Radio132113_playlist.json");
    requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(requestIntent);
  }

  /**
   * Finishes a stream info lookup: clears the task and pending item at once, then, on the handler,
   * removes progress dialog 3, fills the track info fields and shows dialog 2, where
   * onPrepareDialog copies them into views. Artist, album and year are blanked because only the
   * song title and the listener figures are taken from the result.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfo;
          // ShoutcastInfo.empty() is compared by identity as the no-data marker. Item "Radio One"
          // with song "Tune" gives the title "Radio One", two line separators, then "Tune"; an
          // empty song title leaves just the item title. The status block lists online state,
          // listeners, peak, maximum and bitrate, one per line.
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0) title = item.title + lineSep + lineSep + title;
            else title = item.title;

            trackInfoTitle = title;
            String onlineStatus = getString(info.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            shoutcastInfo = onlineStatus + lineSep;
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners);
            shoutcastInfo += listeners + lineSep;
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo += peak + lineSep;
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo += max + lineSep;
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastInfo += bitrate;
          } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
          }

          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          differsFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Called by the track info helpers before they fill the fields: the lookup is over, so neither
   * the task nor the pending item is kept for a later save.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    gettingTrackInfo = null;
  }

  /**
   * Called by the track info helpers once the fields are filled: the info dialog opens at its top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Called by the track info helpers before dialog 2 is shown; onPrepareDialog fills it, so there is
   * nothing more to prepare.
   */
  void prepareTrackInfoDialog() {
  }

  /**
   * Both buttons share confirmListener, which therefore has to switch on the button id; dismissing
   * with back or by touching outside calls cancelListener instead. The dialog is shown at once and
   * not kept.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Applies the mode to both this activity's playlist and the service's playlist, which may be
   * different objects, then stores its name under PLAYLIST_MODE so getPlaylistMode and later loads
   * pick it up. The toast is skipped for a null or empty message, which is what the options menu
   * passes.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    else servicePlaylist = null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Goes through audioService.setRepeatMode rather than the service playlist's field, sets the
   * local playlist's field and stores the name under REPEAT_MODE; the toast works as in
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * show is the service's isPlaying; the pause button appears and play hides only when that is
   * true and the service holds this playlist, so playback of a different playlist leaves play
   * visible here. Both views are looked up once and cached in their fields.
   */
  private void updatePlayPauseButtons(boolean show) {
    boolean show_;
    if (show && isPlayingThisPlaylist()) show_ = true;
    else show_ = false;

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show_) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show_) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks whether the given stream differs from the last one whose metadata could not be read.
   *
   * @param html The stream to check.
   * @return true if it is not null and differs from the last failed one.
   */
  private boolean differsFromLastHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Static with the activity passed in because TrackCacheSyncTask calls it from its background
   * method. True only when the cache service is bound, the name is non-empty and a file exists at
   * the service's path for that name.
   */
  private static boolean isCachedFile(Radio132113 radio, String fileName) {
    return radio.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(radio.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Settings.System.canWrite exists from API 23; earlier levels skip the check and count as
   * allowed.
   */
  private boolean canWriteSettings() {
    boolean can;
    if (Build.VERSION.SDK_INT >= 23) can = Settings.System.canWrite(this);
    else can = true;
    return can;
  }

  /**
   * Records the pending pair and asks the user first; OK opens the system write-settings screen
   * for this package with request code 50, and onActivityResult continues from there. Cancel or
   * dismissal clears the pair.
   */
  private void requestWriteSettings(int requestCode, int ringtoneType) {
    this.permissionRequest = requestCode;
    this.ringtoneType = ringtoneType;
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent goSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            goSettingsIntent.setData(Uri.parse("package:com.fenvetor.virginia"));
            startActivityForResult(goSettingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequest = -1;
            Radio132113.this.ringtoneType = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequest = -1;
        Radio132113.this.ringtoneType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its place. If the service's list
   * is neither equal to the activity's nor the same list as the loaded one, nothing is handed
   * over. If equal, the loaded index is left alone. Otherwise the service's index is kept only
   * while it still points at the service's current item; failing that, that item is searched in
   * the loaded list by item, then by URI. The service's playback state is copied in before
   * setPlaylist.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Both receivers assign the loaded list to playlist before calling here, so this compares
        // the service's list with the loaded one.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }

          int servicePosition = servicePlaylist.getCurrentIndex();
          // Example: the service list's index is 4 but its current item is now another track, so
          // that track is searched in the loaded list; found at 6, index 6 is set. With no current
          // item the position becomes -1 and isValidIndex leaves the loaded index unchanged.
          if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
              audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              servicePosition = loadedPlaylist.indexOf(serviceItem);
              if (servicePosition == -1) {
                servicePosition = loadedPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              servicePosition = -1;
            }
          }

          if (loadedPlaylist.isValidIndex(servicePosition)) {
            loadedPlaylist.setCurrentIndex(servicePosition);
          }
        }

        loadedPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Reuses one Toast so a quick run of messages replaces the text on screen rather than creating a
   * new toast each time; null or empty messages show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * mainColor -1 means take the text color of the theme's toolbar_theme; if the theme has none,
   * primaryColor keeps its previous value. secondaryColor starts as primary and is tinted when
   * that theme exists. The play, pause and stop icons are tinted with primaryColor through SRC_IN,
   * which keeps their shape and replaces their color, and the title and time text take the same
   * color.
   */
  private void applyToolbarColors(int mainColor) {
    if (mainColor == -1) {
      int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarId != 0) {
        mainColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
        primaryColor = mainColor;
      }
    } else {
      primaryColor = mainColor;
    }
    secondaryColor = primaryColor;

    int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarId != 0) {
      secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarId),
          primaryColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(primaryColor);

    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(primaryColor);

    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid position, not a live
   * stream, and for the ringtone type a device with telephony; each failure shows a long toast
   * naming the problem. Success starts SetRingtoneService with the item, the playlist folder and
   * the type, and its outcome is broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int position, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) item = playlist.getItem(position);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String s) {
    if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);

    if (timeView != null) timeView.setText(s);
  }

  /**
   * The index is set before the item is read so the playlist and the service agree on which track
   * is current. autoStart is turned off so the service plays the given index instead of
   * restoring a saved one. If the service is not yet bound, the play intent is also used to bind;
   * the connection callback then refreshes the display.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = (AudioItem) adapter.getItem(position);

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      // Start the service to play the track.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Clearing the cached title view makes syncPlaybackUi, which writes the title only when
      // titleView is null, refresh it with the service's now-playing text.
      titleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
      } else {
        // Service is active. Update display.
        syncPlaybackUi();
      }
    }
  }

  /**
   * statusText mirrors the shown title so onSaveInstanceState can keep it and the Stopped handler
   * can compare it with the no_track text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null) titleView.setText(title);
  }

  /**
   * Only the three RingtoneManager types are accepted and any other value throws; every caller in
   * this class passes one of them as a constant.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * Builds an empty descriptor with the same folder, id and modes as onCreate's fixed list, stores
   * it as the manager's current playlist, then asks the manager to fill it from the four track
   * resource arrays and save the result to the playlist file. The refresh spinner stays until
   * PLAYLIST_EXPANDED, an expand ERROR or onStop hides it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.fenvetor.virginia.Radio132113.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio132113_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio132113/radio_playlist_516165_504518_132113";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();
    Playlist playlistToExpand = builder.build();
    Radio132113_PlaylistManager.setCurrentPlaylist(playlistToExpand);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio132113_track_files);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio132113_track_titles);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio132113_track_descriptions);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio132113_track_types);
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
        "Radio132113_playlist.json");
    expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshItem();
  }

  /**
   * Installs the adapter on the first call and otherwise swaps in the current playlist, then
   * scrolls to the row saved under listIndex by savePlaybackPosition. Autoplay runs only once both
   * playlist and service exist, and only if the service is stopped or paused on a different
   * playlist; a requested track wins over track 0. Both flags are cleared after the check whether
   * or not a track started, so autoplay is tried once.
   */
  private void updatePlaylistView() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132113));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(0);
        }
      } else {
        return;
      }

      autoPlayFirst = false;
    }
  }

  /**
   * This named file holds PLAYLIST_MODE and REPEAT_MODE; the list position and playback state go
   * instead to the activity's own getPreferences file.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence: the saved PLAYLIST_MODE name, then the current playlist's mode, then the
   * service's, then SEQUENTIAL. valueOf needs the saved string to be a ShuffleMode constant name,
   * which setShuffleMode writes with name().
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getAppPreferences();
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else {
        if (audioService != null) playlistMode = audioService.getShuffleMode();
        else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's playback state and current index. Nothing is written before the layout manager
   * exists.
   */
  private void savePlaybackPosition() {
    int listIndex = 0;
    if (layoutManager != null) {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True only when the service is bound and its playlist is the same list as this activity's; the
   * receivers and the play/pause buttons rely on it to ignore playback of another list.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) return;
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id carries the row position, which onContextItemSelected reads back.
   * Ringtone appears only with ringtoneAllowed on a telephony device, matching setRingtone's own
   * phone check. An invalid position produces an empty menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        int menuId = 6;
        menu.add(menuId, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && isPhone()) {
        int menuId = 1;
        menu.add(menuId, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        int menuId = 2;
        menu.add(menuId, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        int menuId = 3;
        menu.add(menuId, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        int menuId = 4;
        menu.add(menuId, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio132113_activity_title);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
   * telephony, returns false.
   */
  private boolean isPhone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    boolean phone = manager == null ||
        manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return phone;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings. If the permission
   * is now held and a request is still pending, the flow continues with ensureStoragePermission;
   * otherwise the pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequest != -1 && ringtoneType != -1) {
          ensureStoragePermission(permissionRequest, ringtoneType);
        }
      } else {
        permissionRequest = -1;
        ringtoneType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index (0 without a playlist).
   * Previous and next go through the service only while it plays this playlist; otherwise they
   * just move the local list's cursor and redraw rows, so the next play starts from there.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;

    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          // Start the service to play the current track.
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) trackIndex = playlist.getCurrentIndex();
          playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          // Pause.
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop.
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode pm = getPlaylistMode();
        if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
          pm = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(pm, getString(R.string.audio_shuffle_is_on));
        } else {
          pm = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(pm, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Without a playlist the cycle starts from OFF. Each tap moves OFF to ONE_TRACK, ONE_TRACK
        // to ALL_TRACKS and ALL_TRACKS back to OFF.
        Playlist.RepeatMode rm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (rm) {
          case OFF:
            rm = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(rm, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            rm = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(rm, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            rm = Playlist.RepeatMode.OFF;
            setRepeatMode(rm, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  /**
   * The item id is the row position and the group id the action. Item id -1 and unknown groups go
   * to the superclass; a known group that breaks out of the switch still returns true below, even
   * when it did nothing, as when its feature flag is off.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1:   // Ringtone
        if (ringtoneAllowed) {
          // A sound request first makes sure the app may write system settings, then storage
          // permission, and only then setRingtone; the request code doubles as the RingtoneManager
          // type selector in ensureStoragePermission.
          if (canWriteSettings()) ensureStoragePermission(1, position);
          else requestWriteSettings(1, position);
          return true;
        }
        break;
      case 2:   // Notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) ensureStoragePermission(2, position);
          else requestWriteSettings(2, position);
          return true;
        }
        break;
      case 3:   // Alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) ensureStoragePermission(3, position);
          else requestWriteSettings(3, position);
          return true;
        }
        break;
      case 4:   // Share
        if (shareAllowed) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String message = describeItem(audioItem);
              // An item that yields no text falls back to "listening to" the app name.
              if (message.length() == 0) {
                String appTitle = AppInfo.getAppName(this, appId);
                message = getString(R.string.listening_to, appTitle);
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        break;
      // Stores the item and opens progress dialog 3; onPrepareDialog for that id starts the
      // lookup, and showTrackInfo or the lookup callbacks take it down.
      case 6:   // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            gettingTrackInfo = audioItem;
            showDialog(3);
          }
        }
        break;
      // Queues a download that starts playback afterwards: the play intent (position, player type
      // 3, playlist id, manager action prefix, title) and a pending playlist-load intent are
      // packed into a PendingIntent for AudioService, handed to the cache service as its autoplay
      // intent. Live streams and non-downloadable items fall through to the final return true.
      case 11:    // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist syncPlaylist = playlist;
            String itemTitle = audioItem.title;
            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            if (syncPlaylist != null) {
              playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", syncPlaylist.id);
            }

            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                Radio132113_PlaylistManager.getActionPrefix());

            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", itemTitle);
            }

            Intent loadIntent = Radio132113_PlaylistManager.createLoadIntent(this,
                "Radio132113_playlist.json");
            PendingIntent loadPending =
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", loadPending);

            // With flags 0 an existing PendingIntent matching this intent and request code is
            // returned as it was; a null result stops the action with a toast.
            PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayPending == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }

            // With the cache service bound the call goes straight to it; otherwise a DOWNLOAD
            // intent carrying the same URI and autoplay intent starts the service.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, true, autoplayPending);
            } else {
              Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", autoplayPending);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // Always reports the item handled, even when nothing was downloadable; the bound service
      // starts the download directly, else an intent with AUTOPLAY false does.
      case 12:    // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri);
              } else {
                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        return true;
      case 13:    // Stop Download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      // Groups 14 and 15 both play the row.
      case 14:    // Play
      case 15:
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the row is the current track of the list the service is
      // playing; auto-start is turned off first, as in playTrack.
      case 16:    // Pause
        if (audioService != null && playlist != null) {
          boolean sameItem = playlist.isSameAs(audioService.getPlaylist());
          if (!sameItem || !playlist.isCurrentIndex(position)) {
            sameItem = false;
          }

          if (sameItem) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
        }
        break;
      case 17:    // Stop
        if (audioService != null && playlist != null) {
          boolean sameItem = playlist.isSameAs(audioService.getPlaylist());
          if (!sameItem || !playlist.isCurrentIndex(position)) {
            sameItem = false;
          }

          if (sameItem) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
        }
        break;
      // Resets the row's saved cache progress to 0; when the row is the current track of the
      // playing list the service is reset too. Rows are redrawn and true returned only if
      // something was reset.
      case 18:    // Reset
        if (audioService != null && playlist != null) {
          boolean reset = false;
          boolean sameItem = playlist.isSameAs(audioService.getPlaylist());
          if (sameItem && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.reset();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            }

            reset = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              reset = true;
            }
          }

          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Deletes the cached copy through the bound service, or else through a DELETE intent.
      case 19:    // Delete cached
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
              startService(downloadIntent);
            }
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
   * Views and the recycler are set up before the playlist decision because the non-expandable
   * branch calls updatePlaylistView at once; saved state is read first since it changes the load
   * age and autoplay.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio132113_activity_title);

    // Inflates the radio controls into the stub; NO_ID leaves the inflated root with the id from
    // its own layout. The stub is hidden if inflation yields nothing.
    ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);
    if (radioControls != null) {
      radioControls.setLayoutResource(R.layout.radio_controls);
      radioControls.setInflatedId(ViewStub.NO_ID);
      View v = radioControls.inflate();
      if (v == null) radioControls.setVisibility(View.GONE);
    }

    // Only play, pause and stop get this activity as click listener here.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that content changes do not alter its own size, so it
    // can skip relayouts on adapter updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) appId = AppInfo.getAppNameResId(this);

    // The local flag also turns true when a lookup was pending, while the field keeps only the
    // saved dialog state; either one forces a fresh load in the request below.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // AutoPlayTrack is honoured only on a fresh create, so a rotation does not restart a track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Track 0 auto-plays only on a fresh launch that did not come from a notification.
    autoPlayFirst = savedInstanceState == null && !fromNotification;
    // With the manager idle, an expandable playlist is requested from the saved file and arrives
    // by broadcast, while a fixed one is built now from the resource arrays and shown at once.
    // With the manager busy, its broadcast will deliver the list; expandability is recomputed only
    // on a fresh create, as the saved value was already restored.
    if (!Radio132113_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio132113_track_types,
          R.array.Radio132113_track_files);
      if (playlistExpandable) {
        // A playlist manager is not running. Request a load of the playlist file from storage.
        needRefresh = true;

        // Maximum playlist age: one day, or 0 while track info is being shown.
        long maxAgeMs;
        if (!this.showingTrackInfo && !showingTrackInfo) maxAgeMs = 86400000L;
        else maxAgeMs = 0L;

        requestPlaylistLoad(maxAgeMs);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132113/radio_playlist_516165_504518_132113";
        Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Radio132113_track_files,
            R.array.Radio132113_track_titles, R.array.Radio132113_track_descriptions,
            R.array.Radio132113_track_types);
        filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        filledBuilder.shuffleMode = getPlaylistMode();
        filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name here and in expandPlaylist, so lists from either path match
        // under isSameAs.
        filledBuilder.id = this.getClass().getName();
        playlist = filledBuilder.build();
        updatePlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132113_track_types,
            R.array.Radio132113_track_files);
      }

      boolean loading = Radio132113_PlaylistManager.isExpanding(this);
      if (loading) {
        // Show refresh progress while loading.
        showRefreshItem();
      }
    }

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      screenRotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }

  /**
   * Managed dialogs: showDialog creates each id once and reuses it, while onPrepareDialog runs on
   * every show. Id 2 is the track info view and id 3 the lookup progress; removeDialog(3) makes
   * the next show create a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

        d = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Cleared so a later state save does not reopen the info dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        gettingTrackInfoDialog.
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling acts only while a task exists: it cancels the task, drops the pending
                // item and removes the dialog.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  gettingTrackInfo = null;
                  removeDialog(3);
                }
              }
            });
        d = gettingTrackInfoDialog;
        break;
      default:
        d = super.onCreateDialog(id);
        break;
    }

    return d;
  }

  /**
   * The share item is forced into the action bar or removed according to shareIconShown. The
   * refresh item stays only when needRefresh, and a spinner requested before the menu existed is
   * applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareIconShown) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Cancels any running lookup and drops the service reference; unbinding and receiver removal
   * already happen in onStop.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Menu shuffle items apply the mode silently and leave handled false so the superclass also
   * receives them; repeat items count as handled only with a playlist. Refresh saves the list
   * position before expanding.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode pm = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(pm, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        pm = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(pm, null);
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(rm, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(rm, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
          setRepeatMode(rm, null);
        } else {
          handled = false;
        }
        break;
      // Prefers the service's now-playing text, unless it equals the no_track text, followed by
      // the current item's shareable URI; with no track in the service it describes the playlist's
      // current item. Empty text falls back to the app name.
      case R.id.share: {
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.hasShareableUri()) {
            if (message.length() > 0) message += " ";
            message += item2.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            message = describeItem(item2);
          }
        }
        if (message.length() == 0) {
          String appTitle = AppInfo.getAppName(this, appId);
          message = getString(R.string.listening_to, appTitle);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      }
      default:
        handled = false;
        break;
    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Saves list position and playback state on every pause.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackPosition();
    retaining = false;
  }

  /**
   * Fills the dialogs each time they are shown: id 2 from the trackInfo fields, id 3 by starting
   * the lookup for gettingTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog d) {
    super.onPrepareDialog(id, d);
    switch (id) {
      case 2:
        // A dialog restored while no info is meant to be shown is left as created.
        if (!showingTrackInfo || trackInfoView == null) break;

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          String trackTitle;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackTitle = trackInfoTitle;
          } else {
            trackTitle = getString(R.string.track_has_no_title);
          }

          title.setText(trackTitle);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, server info, description) shows its heading, divider
        // and text only when its field is non-empty, and hides all three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the ScrollView lays out the new text; the
            // offset is restored only when a description is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }

        break;
      case 3:
        AudioItem item = gettingTrackInfo;
        if (item != null) {
          // Streams whose URI matches lastBadHtml skip the lookup and show the dialog with empty
          // server info. Other streams use StreamInfoTask, assets read a file descriptor with
          // AssetInfoTask, and remaining items use RemoteInfoTask; each result comes back through
          // the listener or callback built with the activity and item.
          boolean isStream = item.type.isLiveStream();
          if (isStream) {
            if (differsFromLastHtml(item.uri)) {
              gettingTrackInfo = item;
              Radio132113ResultListener callback = new Radio132113ResultListener(this, item);
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            gettingTrackInfo = item;
            Radio132113TrackInfoCallback callback = new Radio132113TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;

              try {
                String uri = item.uri;
                // The asset path is folder, "/", then the item URI, so folder "music" and URI
                // "a.mp3" give "music/a.mp3"; an empty folder leaves the URI as is.
                String dir = playlist != null ? playlist.folder
                    : "Radio132113/radio_playlist_516165_504518_132113";

                String uri2;
                if (dir != null && !"".equals(dir)) {
                  uri2 = dir + "/" + uri;
                } else {
                  uri2 = uri;
                }

                AssetFileDescriptor afd = getAssets().openFd(uri2);
                task.execute(new AssetFileDescriptor[]{afd});

              } catch (IOException ioe) {
                // If the asset cannot be opened the lookup is dropped and a
                // Radio132113TrackInfoRunnable for the item is posted instead.
                ioe.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                if (handler != null) {
                  handler.post(new Radio132113TrackInfoRunnable(this, item));
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, such as a dialog restored without one, the error runnable is
          // posted.
          if (handler != null) handler.post(new Radio132113ErrorRunnable(this));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are those ensureStoragePermission used; on a grant the stored position goes to
   * setRingtone with the matching type. A denial or an empty result from an interrupted prompt
   * does nothing more, and the pair is cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequest = -1;
    ringtoneType = -1;
  }

  /**
   * Expandable lists only: if the manager reports the list expanded it is expanded again, and if
   * saved it is reloaded from the file with a one-day limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio132113_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          requestPlaylistLoad(86400000L);
        }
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

  /**
   * Set when the activity is retained across a configuration change; onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those onCreate reads, including the spelling of LastBad7Html. The scroll
   * offset is read from the live view and saved only while the info dialog is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the service with a START intent unless already bound or binding, registers the three
   * local receivers if absent, then syncs the UI with whatever service reference is held.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    syncPlaybackUi();
  }

  /**
   * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
   * cancels the cache sync, stops the blink, unbinds, and unregisters the receivers. The cached
   * title and seek bar views are dropped so they are looked up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio132113_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Restarted by onServiceConnected when the next start rebinds and the track is still paused.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    // bindRequested covers a bind whose connection has not arrived yet, which still needs
    // unbindService.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    // The blink's last tick may have hidden the time; progress updates resume on the next start.
    if (timeView != null) {
      timeView.setVisibility(View.VISIBLE);
      timeView.removeCallbacks(progressRunnable);
    }

    hideRefreshItem();
  }

  /**
   * A swatch of -1 keeps the current background; the text color goes to applyToolbarColors, where
   * -1 means the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      layoutBackground = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(layoutBackground);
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
   * Without a menu item yet, the request is remembered in refreshPending and applied by
   * onCreateOptionsMenu.
   */
  private void showRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    refreshPending = false;
  }

  /**
   * Reconciles each playlist item's cache entry with the files on disk and with current playback
   * off the UI thread, returning whether any entry changed so onPostExecute can redraw the list.
   * It works on the activity held in its radio field.
   */
  final class TrackCacheSyncTask extends AsyncTask<Radio132113, Void, Boolean> {
    Radio132113 radio;

    @Override
    protected Boolean doInBackground(Radio132113... params) {
      boolean changed = false;

      Playlist playlist = radio.playlist;
      if (playlist != null && radio.audioCacheService != null) {
        // With the cache disabled, every cached file is treated as missing.
        boolean useLocal = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (radio.audioService != null) {
          // The current item is the service's only when the service plays this list; otherwise
          // AudioItem.empty() is compared instead.
          boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());

          AudioItem item;
          if (playing) item = radio.audioService.getCurrentItem();
          else item = AudioItem.empty();

          int count = radio.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem == null) continue;
            String uri = audioItem.uri;
            boolean current = audioItem.matches(item);
            if (radio.audioCacheService.isInCache(uri)) {
              CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
              // Pinned entries lose the flag when their file is missing or the cache is off;
              // unpinned DOWNLOADED entries drop to NONE when the file is unusable and get pinned
              // when it exists.
              if (cacheItem.pinned) {
                if (!useLocal || !isCachedFile(radio, cacheItem.fileName)) {
                  changed = true;
                  radio.audioCacheService.setFlag(uri, false);
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  changed = true;
                  if (!useLocal || !isCachedFile(radio, cacheItem.fileName)) {
                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  } else {
                    radio.audioCacheService.setFlag(uri, true);
                  }
                }
              }

              CacheItem.CacheState state = cacheItem.state;
              // QUEUED entries start downloading when auto-download is on; PLAYING or STREAMING
              // entries that are not the service's current item become STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  radio.audioCacheService.startDownload(audioItem.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!playing || !current) {
                  changed = true;
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                }
              }
            }

            // The current item's state is rewritten from the service: STREAMING or PLAYING while
            // playing, PAUSED while paused, unchanged otherwise.
            if (playing && current) {
              CacheItem.CacheState state = null;
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
              } else if (radio.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              }

              if (state != null) {
                changed = true;
                radio.audioCacheService.setState(uri, state);
              }
            }
          }
        } else {
          // Without a service only the file checks run; playback states are left alone.
          int count = radio.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (radio.audioCacheService.isInCache(uri)) {
              CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
              if (cacheItem.pinned) {
                if (!useLocal || !isCachedFile(radio, cacheItem.fileName)) {
                  changed = true;
                  radio.audioCacheService.setFlag(uri, false);
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (!useLocal || !isCachedFile(radio, cacheItem.fileName)) {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                } else {
                  radio.audioCacheService.setFlag(uri, true);
                }

                changed = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService acs = radio.audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs on the UI thread after the background pass and redraws only when not cancelled and
     * something changed.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * On connect: records the binding, refreshes the UI, restarts the blink if this list is paused,
   * then reconciles playlists. An empty service gets this list; a service holding the same list
   * has its instance adopted here and in the adapter, so both share cursor and state. Autoplay
   * then follows the same rule as updatePlaylistView.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      syncPlaybackUi();

      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else {
          boolean same = playlist.isSameAs(servicePlaylist);
          if (same) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else {
          if (autoPlayFirst) {
            if (canAutoPlay) playTrack(0);
            autoPlayFirst = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last value.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Switches the cache service to the shared cache file, then has it load this screen's own
      // cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio132113_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Each tick sets the time text's visibility from blinkOn and then flips it, so ticks alternate
   * hidden and shown while paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Runs only while the service plays this list. The title is rewritten only when titleView was
   * cleared, as playTrack and onStop do; a position of -1 shows 0:00. While playing, removing
   * before posting keeps a single pending progressRunnable, so repeated calls do not stack
   * updates.
   */
  private void syncPlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();
        String timeStr;
        if (progress != -1) timeStr = TimeFormatter.format(progress);
        else timeStr = "0:00";
        setTimeText(timeStr);

        if (audioService.isPlaying() && timeView != null) {
          final long PROGRESS_SEARCH_DELAY_MS = 1000L;
          timeView.removeCallbacks(progressRunnable);
          timeView.postDelayed(progressRunnable, PROGRESS_SEARCH_DELAY_MS);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Updates the time, and the seek bar when one is cached, from the service position, then
   * re-posts itself one second later on the same view while the service is still playing.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          String timeString;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            timeString = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(seekPosition);
            timeString = "0:00";
          }
          setTimeText(timeString);

          if (audioService.isPlaying()) {
            final long PROGRESS_SEARCH_DELAY_MS = 1000L;
            seekBar.postDelayed(progressRunnable, PROGRESS_SEARCH_DELAY_MS);
          }
        } else {
          int seekPosition = audioService.getPosition();
          String timeString;
          if (seekPosition != -1) {
            timeString = TimeFormatter.format(seekPosition);
          } else {
            timeString = "0:00";
          }
          setTimeText(timeString);

          if (audioService.isPlaying()) {
            final long PROGRESS_SEARCH_DELAY_MS = 1000L;
            timeView.postDelayed(progressRunnable, PROGRESS_SEARCH_DELAY_MS);
          }
        }
      }
    }
  };

  /**
   * Publishes the current playlist to the manager before the SAVE request, since the intent
   * carries only the file name.
   */
  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.fenvetor.virginia.Radio132113.PlaylistManager.action.SAVE", null,
        this, Radio132113_PlaylistManager.class);
    saveIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
        "Radio132113_playlist.json");
    Radio132113_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this list. STATE_CHANGED's STATE extra must
   * name a PlaybackState constant for valueOf. Preparing and Stopped reset the time to 0:00,
   * Playing restarts progress updates, Paused starts the blink and the other states stop it; rows
   * are redrawn after each state change.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) return;

      if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
        String stateBroadcast = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
        intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateBroadcast)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Playing: {
            syncPlaybackUi();

            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          case Stopped: {
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            // A stopped track clears the title unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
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
        String title = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

        // Empty text becomes no_track; while stopped, new text is blanked unless no_track is
        // already shown.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the saved
   * shuffle mode, sync it into the service and redraw. Whether the service was playing this screen
   * is judged before the swap, against the old list or an empty service. Only LOADED saves the
   * list back and refreshes the playback UI; only EXPANDED hides the spinner. NOT_LOADED falls
   * back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playingThisPlaylist;

      if ("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          playingThisPlaylist = true;
        } else {
          playingThisPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio132113_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();
          savePlaylistFile();

          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          playingThisPlaylist = true;
        } else {
          playingThisPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loadedPlaylist = Radio132113_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          if (playingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshItem();
      } else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.fenvetor.virginia.Radio132113.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expand error ends the refresh spinner; load and save errors change nothing here.
        String statusName = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

}
