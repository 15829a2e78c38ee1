/*
 * Screen that lists a playlist of audio tracks and live streams and plays them through a bound
 * AudioService. From a row's menu a track can also be shared, set as a ringtone, notification or
 * alarm sound, downloaded, or shown in an info dialog. The playlist is either built straight from
 * resource arrays or, when expandable, loaded or expanded by Radio132120_PlaylistManager. Its
 * result arrives as a local broadcast and is handed to the service by switchPlaylistToService and
 * to the list by refreshPlaylistView. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters, so most service calls first check audioService for null.
 * Playback state reaches the control bar through AudioServiceReceiver broadcasts and a
 * once-a-second progressUpdater, while track info lookups run as background tasks whose progress
 * and result dialogs use the ids 3 and 2 with showDialog.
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
 * Acts as its own click listener for the control buttons and as the adapter's item click and
 * context menu listener, which is why refreshPlaylistView passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Radio132120
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean flagEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker menuHelper = new AndromoActivity.ParentChecker();

    // Background color of the control bar
    private int toolbarColor;

    // Status text stuff
    private String statusText;

    /**
     * Taken from the binder in playerConnection.onServiceConnected and set to null in onDestroy;
     * it stays null until a bind completes, so callers check it before each use.
     */
    protected AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it and onStop unregisters
     * it and sets it back to null, which also keeps a second onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set by cacheConnection; when it is null the context menu download and delete actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    protected AudioCacheService audioCacheService;

    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only see broadcasts sent inside the app's own process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled for each item, so cancelling
     * ends the scan early.
     */
    private CacheSyncTask cacheTask;

    /**
     * Layout of track info dialog 2, inflated once in onCreateDialog and filled again by
     * onPrepareDialog each time the dialog is shown; onSaveInstanceState reads the scroll offset
     * from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description text, saved under "TrackInfoScrollY" and re-applied by a
     * posted scrollTo in onPrepareDialog; showTrackInfoDialog and initTrackInfoHandlers reset it
     * to 0.
     */
    int trackInfoScrollY;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfoDialog; an empty string hides the whole
     * stream section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched for dialog 3. It is saved under "GettingTrackInfo", and a
     * non-null value after a restart makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrackItem;

    // Task that runs in background to fetch track info
    TrackInfoTask trackInfoLoader;

    /**
     * Last stream URL, compared by isNewHtml to decide whether a live stream needs a fresh
     * metadata lookup; saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;

    // Remember whether the playlist is expandable or static
    private boolean playlistExpandable;

    /**
     * True only on a fresh start that did not come from a notification; the first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and a service plays
     * track 0 and clears it.
     */
    private boolean shouldAutoPlay;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu item for "Refresh Playlist" menu item
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner and startRefreshSpinner clears the flag once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists and saved across
     * restarts.
     */
    private boolean refreshNeeded;

    // true if remote track info dialog is showing
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It can be replaced by the service's copy in
     * onServiceConnected or by a loaded or expanded one in PlaylistManagerReceiver, so other code
     * must not keep an old reference to it.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheLoader;

    /**
     * Looked up lazily only in the Stopped branch of AudioServiceReceiver and set to null in
     * onStop; progressUpdater and POSITION_CHANGED fall back to updating just the time text while
     * it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Images used for displaying audio controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves the app name resource, which the share actions use as fallback
     * text.
     */
    int appNameResId = -1;

    /**
     * Pending ringtone event (1 ringtone, 2 notification, 3 alarm), or -1 when none; it doubles as
     * the permission request code so onRequestPermissionsResult can map it back to a type.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for the permission, or -1; it is reset together with
     * permissionRequestCode.
     */
    private int permissionRetryCode = -1;

    // The PlayerType to use for this activity
    private PlayerType playerType = PlayerType.STREAM;

    // Toast object for showing messages
    private Toast toast = null;

    /**
     * Holds a fixed starting value until applyToolbarColor stores a themed or supplied text color.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarBackgroundColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; onStop unbinds when either flag is set, which
     * also covers a bind that has not connected yet.
     */
    private boolean serviceBinding = false;

    /**
     * These three stay false in the code shown, so onCreateItemContextMenu adds no ringtone,
     * notification or alarm entries, and onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // "Share" menu item and its visibility
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted from
     * the background info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation
    private int displayRotation = -1;

    // Track to play as soon as service is bound
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to AudioService, aligns the two playlists and performs any pending
     * auto-play once both a service and a playlist exist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef gives the service instance directly, which is possible
            // because the service runs in this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons as soon as the service is known;
            // updateNowPlaying does nothing unless the service already holds this playlist.
            updateNowPlaying();

            // A paused playback of this playlist makes the time text blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // When the service already holds the same playlist, its copy replaces ours so the list
            // shows the service's current index and state; otherwise an empty service receives our
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // A non-empty service playlist that is not the same as ours is left alone
                        // here; only playTrack or the play button hand ours over.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so ours is handed over without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play may only interrupt a stopped service, or a paused one playing another
                // playlist. For example, with the service paused on this same playlist,
                // canAutoPlay is false and a pending autoPlayTrack is dropped without playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over the default first track;
                // both flags are cleared so refreshPlaylistView does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // Default auto-play of track 0 for a fresh launch, consumed whether or not it
                // could play.
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService and selects the cache files this screen uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects "audio_cache.dat" as the active cache, then passes this screen's own cache
            // file name to loadIfNotMissing.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending loader tied to the old cache connection is dropped.
            pendingCacheLoader = null;
        }
    };

    /**
     * Each tick toggles the current time text between visible and invisible; it is started when
     * playback pauses and stopped when it plays, prepares or stops.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // With titleBlinkVisible false, the first tick hides the text and sets the flag
                // true, so the next tick shows it again.
                currentTimeView.setVisibility((titleBlinkVisible)
                        ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and re-posts itself every 1000 ms for as
     * long as the service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int total = audioService.getPosition();
                    // A position of -1 means the service has none, shown as "0:00"; the seek bar
                    // still receives the -1.
                    if (total != -1) {
                        seekBar.setProgress(total);
                        String timeString = TimeFormatter.format(total);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(total);
                        setCurrentTimeText("0:00");
                    }

                    // It posts only while playing; updateNowPlaying removes pending callbacks
                    // before posting, so two chains never run at once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int total = audioService.getPosition();
                    if (total != -1) {
                        String timeString = TimeFormatter.format(total);
                        setCurrentTimeText(timeString);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the given track: its title with
     * artist, album and year in parentheses, plus its URL for web tracks.
     *
     * @param audioItem the track
     * @return the text to share
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item, or one with neither title nor URI, which makes the method
        // return "".
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details follow the title in parentheses, comma separated and skipping empty
                // parts. For example, title "Song", artist "A", no album and year "1999" gives
                // "Song (A, 1999)", and album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                // Without a title the URI alone is shared, if present.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty result passes through the listening_to format; an empty one stays empty.
        return text.length() > 0 ? getString(com.fenvetor.virginia.R.string.listening_to, text) : "";
    }

    /**
     * Checks the storage permission and, if granted, sets the track as a
     * ringtone, notification or alarm sound.
     *
     * @param event one of 1 (ringtone), 2 (notification), 3 (alarm)
     * @param track the track to set as ringtone (not necessarily the currently playing one)
     */
    private void setAudioWithPermission(int event, int track) {
        // The event and track are stored first so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can resume or cancel the same request.
        permissionRequestCode = event;
        permissionRetryCode = track;

        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage write permission is already granted, so the sound is set at once and the pending
        // request is cleared.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch (event) {
                case 1:
                    setAudioAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRetryCode = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Give the user an explanation as to why a needed permission is unavailable
            String message = getString(com.fenvetor.virginia.R.string.file_save_permission_request);
            // The rationale dialog asks first; OK requests the permission with the stored event as
            // the request code, while Cancel, any other button or dismissal drops the pending
            // request.
            showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionRetryCode = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                            Radio132120.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                }
                                default: {
                                    permissionRequestCode = -1;
                                    permissionRetryCode = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRetryCode = -1;
                        }
                    });
        } else {
            // No explanation needed, just request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    event);
        }
    }

    // Launches PlaylistManagerService to load the playlist
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist no older than
        // maxAgeMillis; PlaylistManagerReceiver handles its LOADED and NOT_LOADED answers, and
        // NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132120.PlaylistManager.action.LOAD", null,
                this, Radio132120_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                "Radio132120_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track information dialog box asynchronously.
     *
     * @param item the audio item
     * @param info the shoutcast item
     */
    protected void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The lookup has finished, so the loader and pending item are cleared before the UI work
        // is posted.
        trackInfoLoader = null;
        pendingTrackItem = null;
        // The work is posted to the main-thread handler because this is reached from background
        // info tasks.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);
                    String shoutcastText;
                    // Without stream info (null or the empty marker) only the item title is shown
                    // and the stream section stays hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // The song title goes under the item title after a blank line. For
                        // example, "Station" and "Tune" give "Station", an empty line, then
                        // "Tune"; an empty song title leaves just "Station".
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + sep + sep + info.getSongTitle()
                                : item.title;
                        // One line each for online or offline state (any nonzero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate, joined
                        // by the platform line separator.
                        shoutcastText =
                                getString((info.status != 0)
                                        ? com.fenvetor.virginia.R.string.metadata_status_online
                                        : com.fenvetor.virginia.R.string.metadata_status_offline) + sep +
                                        getString(com.fenvetor.virginia.R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + sep +
                                        getString(com.fenvetor.virginia.R.string.metadata_peak_listeners,
                                                info.peakListeners) + sep +
                                        getString(com.fenvetor.virginia.R.string.metadata_max_listeners,
                                                info.maxListeners) + sep +
                                        getString(com.fenvetor.virginia.R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Streams carry no tag fields here, so artist, album and year are cleared and
                    // their sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Every field read by onPrepareDialog is set above this call, because
                    // showDialog runs onPrepareDialog before the dialog appears.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers' hooks: clearTrackInfo ends the lookup, initTrackInfoHandlers starts
     * the dialog at the top and updateTrackInfoDisplay has nothing to do, since onPrepareDialog
     * fills the views.
     */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    void initTrackInfoHandlers() {
        // Makes the next info dialog open scrolled to the top.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDisplay() {
    }

    /**
     * Sets the shuffle mode of this playlist and of the service's playlist,
     * and stores it in the preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        // The shuffle mode is set on both our playlist and the service's playlist because they can
        // be separate objects.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getPlaylistModeSetting can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The menu callers pass null and get no toast, while the control-bar toggle passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of the service and of this playlist,
     * and stores it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            // The service is told through setRepeatMode as well as our playlist's field, so a
            // playlist held by the service follows the change.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name under "REPEAT_MODE" in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a dialog and asks for confirmation.
     *
     * @param message  the message to display in the dialog box
     * @param positive the listener object that handles the button clicks
     * @param cancel   the listener object that handles if the user dismisses the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancel) {
        // The same listener serves both buttons and tells them apart by the button argument;
        // dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Shows and hides the appropriate buttons above the controls bar.
     *
     * @param isPlaying if true and isPlaylistPlaying() is also true,
     *                  shows the pause button and hides the play button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button only shows when the service is playing this activity's playlist;
        // playback of another playlist still shows play.
        boolean playlistIsPlaying = isPlaying && isPlaylistPlaying();

        // The buttons are looked up lazily and cached, because the controls come from a ViewStub
        // inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenvetor.virginia.R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (playlistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenvetor.virginia.R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if and only if the passed URL does not match
     * the most recent previous URL.
     *
     * @param url the URL to check
     * @return true if the URL has not previously been checked
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new. For example, with lastHtml "a", the URL "b" is new and "a"
        // is not.
        boolean isNewUrl = false;
        if (url != null) {
            isNewUrl = !url.equals(lastHtml);
        }
        return isNewUrl;
    }

    /**
     * Displays the dialog that asks the user to allow this app
     * to write the system settings
     *
     * @param event one of 1 (ringtone), 2 (notification), 3 (alarm)
     * @param track the track to set as ringtone (not necessarily the currently playing one)
     */
    private void requestWriteSettingsPermission(final int event, final int track) {
        // The event and track are kept so onActivityResult can retry setAudioWithPermission after
        // the system settings screen returns.
        permissionRequestCode = event;
        permissionRetryCode = track;

        String message =
                getString(com.fenvetor.virginia.R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRetryCode = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK opens the system screen where the user allows writing
                                // settings for this package; request code 50 is matched in
                                // onActivityResult.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRetryCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRetryCode = -1;
                    }
                });
    }

    // Hands the newly loaded playlist to the service, keeping the current track if possible
    private void switchPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; an empty service simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds our old playlist object's equal, the current index
                // needs no mapping; the service's playback state is copied and the new list handed
                // over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // The service plays an unrelated playlist, so it is left untouched and the new
                    // list is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the playing URI X moved from index 4 to index 2 in the new
                    // list, indexOf or indexOfUri returns 2 and the new list's current index
                    // becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the right playing or
                // paused mark.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Displays a short Toast message
     *
     * @param message the message
     */
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it.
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

    /**
     * Applies the given text color to the media controls and derives
     * the matching background color from the toolbar theme.
     *
     * @param textColor the text color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColor(int textColor) {
        // -1 means no color was supplied; the text color is then read from the toolbar theme, and
        // if the theme attribute is missing the previous toolbarTextColor stays.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this,
                    com.fenvetor.virginia.R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        // Determine background color based on new text color
        toolbarBackgroundColor = toolbarTextColor;
        // The background is a tint derived from the text color when the toolbar theme exists,
        // otherwise the text color itself.
        int themeResId = ThemeUtils.getThemeResId(this,
                com.fenvetor.virginia.R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarBackgroundColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shape takes the text
        // color; the title and time texts get the same color.
        ImageView icon = (ImageView) findViewById(com.fenvetor.virginia.R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(com.fenvetor.virginia.R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)
                findViewById(com.fenvetor.virginia.R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(toolbarTextColor);
        }

        TextView time_current = (TextView)
                findViewById(com.fenvetor.virginia.R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(toolbarTextColor);
        }

        icon = (ImageView) findViewById(com.fenvetor.virginia.R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks SetRingtoneService to set the track as a ringtone,
     * notification sound or alarm sound.
     *
     * @param trackNumber track number
     * @param type        one of RingtoneManager.TYPE_RINGTONE,
     *                    TYPE_NOTIFICATION, TYPE_ALARM
     */
    protected void setAudioAsRingtone(int trackNumber, int type) {
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and leads to the "could not get selected
            // item" toast.
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                }
            } else {
                Toast.makeText(this, com.fenvetor.virginia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                // Live streams cannot become sounds, and a ringtone also needs a device with
                // telephony; notification and alarm sounds do not.
                if (audioItem.type.isLiveStream()) {
                    String message = getString(
                            com.fenvetor.virginia.R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)
                    );
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            com.fenvetor.virginia.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The actual work runs in SetRingtoneService, given the item, the playlist folder
                // and the ringtone type; its result comes back as a broadcast to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this,
                        com.fenvetor.virginia.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    com.fenvetor.virginia.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text of the "0:00" audio position indicator
     * above the media controls.
     */
    private void setCurrentTimeText(String currentTime) {
        // Looked up lazily and cached; it is also the view that the blinker and progressUpdater
        // use.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.fenvetor.virginia.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts playing the selected track.
     *
     * @param trackIndex the index of the track in the list
     */
    private void playTrack(int trackIndex) {
        // The current index is set even when no service is bound yet, so the list marks the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or item nothing is sent to the
        // service.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        // Make sure the service is playing the current playlist
        if (audioItem != null && audioService != null) {
            // The service receives this playlist first so TRACK_INDEX refers to its entries.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Playback is requested with a start-service intent carrying the track index, and the
            // bound connection is only used for reading state.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateNowPlaying rewrite the title, since it
            // only sets it while that view is null.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind; onServiceConnected then
            // calls updateNowPlaying.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Sets the text of the track title above the media controls.
     */
    private void setTrackTitle(String title) {
        // Kept in statusText so onSaveInstanceState can restore it and the Stopped and now-playing
        // branches can compare against the "no track" text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.fenvetor.virginia.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the ringtone type as a localized label for the user
     *
     * @param ringtoneType the ringtone type
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int textResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = com.fenvetor.virginia.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = com.fenvetor.virginia.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = com.fenvetor.virginia.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(textResId);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from its resources.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays; the result
        // arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status, and both stop the
        // spinner.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132120.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132120_PlaylistManager.class);

        // An empty playlist carrying the folder, modes and id is passed through the manager's
        // static setCurrentPlaylist, while the intent only carries the resource ids.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132120/radio_playlist_516165_504518_132120";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeSetting();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is used as the id, the same id onCreate gives the playlist it builds
        // directly.
        builder.id = getClass().getName();
        Radio132120_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
                com.fenvetor.virginia.R.array.Radio132120_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
                com.fenvetor.virginia.R.array.Radio132120_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.fenvetor.virginia.R.array.Radio132120_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.fenvetor.virginia.R.array.Radio132120_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                "Radio132120_playlist.json");
        // The manager is asked to write the expanded playlist to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start spinning progress bar in actionbar
        startRefreshSpinner();
    }

    // Refreshes the view of the playlist from the playlist object
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls give the existing adapter the current
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    com.fenvetor.virginia.R.layout.audio_list_row_radio132120));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaylistPosition stored under "listIndex", 0 if
        // none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        // Performs the same pending auto-play as onServiceConnected, for the case where the
        // playlist arrives after the service.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // For example, with autoPlayTrack 3 and a stopped service, track 3 plays; if the
                // service is paused on this same playlist nothing plays, and autoPlayTrack is
                // cleared either way.
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves shouldAutoPlay false, as it already is.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistIsPlaying)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    // Returns the SharedPreferences for the audio player
    private SharedPreferences getAudioPreferences() {
        // A named file, unlike getPreferences used for the list position, which belongs to this
        // activity alone.
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode setting for the playlist.
     *
     * @return the saved shuffle mode, else the playlist's or service's, else SEQUENTIAL
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        // The stored string must be a ShuffleMode constant name, as setPlaylistMode writes it.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode value = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode, the playlist's mode is used, then the service's, and SEQUENTIAL
        // only when neither exists.
        if (value == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            value = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    /**
     * Saves the list position and, with a playlist, its playback state and current track; onPause
     * and the refresh action call it.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Save the current playlist position
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no item fully visible) is stored as 0.
            if (offset == -1) {
                offset = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);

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
     * Returns true if and only if the playlist is loaded in the player service.
     *
     * @return true if the playlist has been loaded into the service
     */
    private boolean isPlaylistPlaying() {
        // Compares with isSameAs rather than object identity, so a service copy of the same
        // playlist counts as playing it.
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if the app may write the system settings,
     * which is always the case before Android M.
     *
     * @return true when it is OK to write the ringtone
     */
    private boolean canWriteSettings() {
        // From Android M on, writing system settings (needed for ringtones) has to be granted by
        // the user; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; a missing manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(telephonyManager != null &&
                telephonyManager.getPhoneType() ==
                        TelephonyManager.PHONE_TYPE_NONE);
    }

    // Starts the refresh spinner
    private void startRefreshSpinner() {
        // If the menu item does not exist yet, remember to start
        // spinning as soon as the menu is created
        refreshSpinning = true;
        // Without the menu item the flag stays true, and onCreateOptionsMenu calls this again once
        // the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.fenvetor.virginia.R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
    }

    // Stops the refresh spinner
    private void stopRefreshSpinner() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            // Removing the action view shows the normal refresh icon again.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    }

    /**
     * Updates the track title, the current time and the play/pause
     * buttons from the state of the service.
     */
    private void updateNowPlaying() {
        // Does nothing unless the service is playing this activity's playlist.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is only written when the cached title view is null, after playTrack or
                // onStop cleared it; title broadcasts keep it current otherwise.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int total = audioService.getPosition();
                if (total != -1) {
                    String timeString = TimeFormatter.format(total);
                    setCurrentTimeText(timeString);
                } else {
                    setCurrentTimeText("0:00");
                }

                // Removing pending callbacks before posting keeps a single progressUpdater chain
                // running.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Stores the playlist in the PlaylistManager and has it write it out
    private void savePlaylist() {
        // Asks the manager to write the playlist to the JSON file; the playlist object goes
        // through the static setCurrentPlaylist and only the file name goes in the intent.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132120.PlaylistManager.action.SAVE", null,
                this, Radio132120_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                "Radio132120_playlist.json");
        Radio132120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                               int position) {
        // Invalid positions get no menu at all; a position whose item is null gets the generic
        // header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        com.fenvetor.virginia.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.fenvetor.virginia.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAudioAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        com.fenvetor.virginia.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        com.fenvetor.virginia.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        com.fenvetor.virginia.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        com.fenvetor.virginia.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fenvetor.virginia.R.string.Radio132120_activity_title);
    }

    /**
     * Retrieves the type of audio activity for this activity
     */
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
        return getResources().getStringArray(
                com.fenvetor.virginia.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared menuHelper with the "material" argument.
        return menuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Returning from the system screen for writing settings
            if (canWriteSettings()) {
                // With the right granted and a request pending, the flow resumes at the storage
                // permission step; without it the request is dropped.
                if (permissionRequestCode != -1
                        && permissionRetryCode != -1) {
                    setAudioWithPermission(
                            permissionRequestCode, permissionRetryCode);
                }
            } else {
                permissionRequestCode = -1;
                permissionRetryCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Triggered when the buttons are clicked.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Dispatches control-bar clicks by view id; nothing happens for a null view.
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent = null;
        // The play button hands our playlist to the service and plays its current index, or 0
        // without a playlist; nothing happens before the service is bound.
        if (id == com.fenvetor.virginia.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.fenvetor.virginia.R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.fenvetor.virginia.R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.fenvetor.virginia.R.id.prev) {
            // While the service plays this playlist, previous and next are sent to it; otherwise
            // only the list's current mark moves and the adapter redraws.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Don't start playing, just move the "currently playing" mark
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.fenvetor.virginia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.fenvetor.virginia.R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Don't start playing, just move the "currently playing" mark
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.fenvetor.virginia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.fenvetor.virginia.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective setting, not just the
            // playlist field, and shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.fenvetor.virginia.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.fenvetor.virginia.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.fenvetor.virginia.R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.fenvetor.virginia.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.fenvetor.virginia.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.fenvetor.virginia.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handle the selected context menu item
     *
     * @param item the context menu item
     * @return true if the item selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, as added
        // in onCreateItemContextMenu. -1 is a menu item that is not tied to a track.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 19 handle downloads and
        // playback, and any other group goes to the superclass.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound group needs its allowed flag; the write-settings permission comes first
            // and then the storage permission inside setAudioWithPermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Shares the track's own text; an empty result falls back to "listening to" with the
            // app name.
            case 4: {
                if (shareAllowed) {
                    Intent msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(com.fenvetor.virginia.R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    com.fenvetor.virginia.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.fenvetor.virginia.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity(msg);
                    }
                }
                break;
            }

            // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the lookup
            // for pendingTrackItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download the track and play it when done
            case 11: {
                // Downloads a downloadable, non-live track and plays it when the download
                // completes, by handing the cache a PendingIntent that starts AudioService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next so
                        // one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132120_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file, along with the playlist id and manager prefix, so the service can
                        // find the playlist.
                        Intent loadIntent = Radio132120_PlaylistManager.createLoadIntent(this,
                                "Radio132120_playlist.json");
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent can be made the user is told and the item still
                        // counts as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    com.fenvetor.virginia.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set starts it.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Download the track
            case 12: {
                // Downloads without auto-play, through the bound cache or a DOWNLOAD intent with
                // AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play track
            case 14:
            // Groups 14 and 15 both play the track at the position.
            case 15: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause track
            case 16: {
                // Pause and stop only act when the position is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop track
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Seek to beginning of track
            case 18: {
                // For the current track the service is reset and the cached progress set to 0; for
                // another track only the cached progress is cleared, which needs the cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean seekToBeginning = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        seekToBeginning = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        seekToBeginning = true;
                    }
                    // The list redraws only if something was actually reset.
                    if (seekToBeginning) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached file
            case 19:
                // Deletes the cached file directly or through a DELETE intent when the cache is
                // not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Unknown groups return the superclass result instead of true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call sets the content view, so the views found below exist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.fenvetor.virginia.R.string.Radio132120_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(com.fenvetor.virginia.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.fenvetor.virginia.R.layout.radio_controls);
            // An inflated id of -1 lets the inflated layout keep its own id.
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are wired to onClick here; the previous, next, shuffle and repeat ids handled
        // there are not wired in this method.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.fenvetor.virginia.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fenvetor.virginia.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.fenvetor.virginia.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.fenvetor.virginia.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share fallbacks.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // true if track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;
        // Restores the track info dialog state, the title text, spinner flags and expandability
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running before the restart counts as restoring track info even if
            // the dialog was not yet showing.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back into the control bar at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An auto-play track from the intent is honored only on a fresh start, so a rotation
            // does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // If the manager is not busy, an expandable playlist is loaded from its file, and a static
        // one is built straight from the resource arrays.
        if (!Radio132120_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.fenvetor.virginia.R.array.Radio132120_track_types,
                    com.fenvetor.virginia.R.array.Radio132120_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The usual max age is 86400000 ms, that is 24 hours; while track info is showing
                // or being restored, 0 is passed instead.
                long refreshThreshold = (!showingTrackInfo && !restoringTrackInfo)
                        ? 86400000L : 0L;
                loadPlaylist(refreshThreshold);
            } else {
                // The playlist is not expandable, so we don't have to load it from storage.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132120/radio_playlist_516165_504518_132120";
                // addTracks reads the four parallel resource arrays (files, titles, descriptions,
                // types) into tracks.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        com.fenvetor.virginia.R.array.Radio132120_track_files,
                        com.fenvetor.virginia.R.array.Radio132120_track_titles,
                        com.fenvetor.virginia.R.array.Radio132120_track_descriptions,
                        com.fenvetor.virginia.R.array.Radio132120_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistModeSetting();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                // The built playlist is shown at once and may be auto-played if the service is
                // already bound.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist later; a fresh
            // start still works out expandability, a restart keeps the restored flags.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        com.fenvetor.virginia.R.array.Radio132120_track_types,
                        com.fenvetor.virginia.R.array.Radio132120_track_files);
            }

            // A running expansion shows the spinner, stopped by the PLAYLIST_EXPANDED or expansion
            // error broadcast.
            if (Radio132120_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                com.fenvetor.virginia.R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarColor(-1);
    }

    /**
     * Creates the dialogs used by the activity
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 3 and 2 are created here; any other id goes to the superclass.
        boolean createdDialog = false;
        Dialog dialog = null;
        ProgressDialog progress;

        switch (id) {
            case 3: {
                // Indeterminate progress dialog; cancelling it cancels the running lookup and
                // removes the dialog, so the next request builds a fresh one.
                progress = new ProgressDialog(this);
                progress.setMessage(getString(com.fenvetor.virginia.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                createdDialog = true;
                break;
            }
            case 2: {
                // The info layout is inflated once and kept in trackInfoView; onPrepareDialog
                // fills it each time.
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.fenvetor.virginia.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.fenvetor.virginia.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears showingTrackInfo so it is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                createdDialog = true;
                break;
            }
        }

        if (createdDialog) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.fenvetor.virginia.R.menu.radio_list_options_menu, menu);

        // When visible, the share item is forced into the action bar with its share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(com.fenvetor.virginia.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.fenvetor.virginia.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fenvetor.virginia.R.id.share);
        }

        // The refresh item is only shown for expandable playlists
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.fenvetor.virginia.R.id.refresh);
            // The refresh item is kept only when refreshNeeded, and a spinner requested before the
            // menu existed is started now.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.fenvetor.virginia.R.id.refresh);
        }

        // Handed to the superclass's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                com.fenvetor.virginia.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not post results to a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when an options menu item is selected.
     *
     * @param item The menu item that was selected.
     * @return False allows normal menu processing to proceed,
     * true consumes it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; shuffle items change the mode but still fall through to
        // the superclass.
        boolean handledMenuSelection = false;
        int id = item.getItemId();

        switch (id) {
            // The "go to current track" item only shows a "no current track" toast.
            case com.fenvetor.virginia.R.id.goto_current_track:
                Toast.makeText(this,
                        com.fenvetor.virginia.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handledMenuSelection = true;
                break;

            case com.fenvetor.virginia.R.id.refresh:
                // The list position is saved before the playlist is rebuilt so refreshPlaylistView
                // can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handledMenuSelection = true;
                break;

            // Repeat menu
            case com.fenvetor.virginia.R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they pass to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledMenuSelection = true;
                }
                break;
            case com.fenvetor.virginia.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledMenuSelection = true;
                }
                break;
            case com.fenvetor.virginia.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledMenuSelection = true;
                }
                break;

            // Share button
            case com.fenvetor.virginia.R.id.share:
                // Builds the share text from the service's now-playing text unless it equals the
                // "no track" string, plus the current item's shareable URI; otherwise it uses the
                // list's current item.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
                        text = getString(com.fenvetor.virginia.R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // For example, now-playing text "Tune" and URI U give "listening to"
                        // around "Tune", then a space and U; with no text just U is used.
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Without any text, the app name fills the "listening to" string.
                if (text.length() == 0) {
                    text = getString(com.fenvetor.virginia.R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(msg);
                handledMenuSelection = true;
                break;

            // Shuffle menu
            case com.fenvetor.virginia.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.fenvetor.virginia.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // "Stop" button
            case com.fenvetor.virginia.R.id.stop:
                // Stop is handled even before the service is bound, in which case nothing is sent.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handledMenuSelection = true;
                break;
        }

        boolean state;
        if (handledMenuSelection) {
            state = true;
        } else {
            state = super.onOptionsItemSelected(item);
        }

        return state;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and track state even if the process is later killed.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each of artist, album, year, stream stats
        // and description shows its heading, line and text only when the value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Update title
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(com.fenvetor.virginia.R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the "track has no title" text.
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(com.fenvetor.virginia.R.string.track_has_no_title)
                    );
                }

                // Show Artist section, or not
                View headingView = trackInfoView.findViewById(
                        com.fenvetor.virginia.R.id.artist_heading);
                View underlineView = trackInfoView.findViewById(com.fenvetor.virginia.R.id.artist_line);
                TextView dataView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.artist_text);
                // Artist, album and year are cleared for streams by showTrackInfoDialog, so for
                // streams these sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Show Album section, or not
                headingView = trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_heading);
                underlineView = trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_line);
                dataView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Show Year section, or not
                headingView = trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_heading);
                underlineView = trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_line);
                dataView = (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Show SHOUTcast section, or not
                headingView =
                        trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_heading);
                underlineView =
                        trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_line);
                dataView =
                        (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }

                // Show Description section, or not
                headingView =
                        trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_heading);
                underlineView =
                        trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_line);
                dataView =
                        (TextView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (dataView != null) {
                        dataView.setText(trackInfoDescription);
                        dataView.setVisibility(View.VISIBLE);

                        // Scroll to stored position after the dialog is laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(com.fenvetor.virginia.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the dialog has not been laid out yet,
                            // and scrolling earlier would have no content height to move within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (dataView != null) {
                        dataView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem; without one an error runnable is
            // posted.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream not looked up before starts a stream metadata task; one looked
                    // up before opens the info dialog at once with the empty stream info.
                    if (isNewHtml(trackItem.uri)) {
                        // A stream that hasn't been looked up before:
                        // get its metadata asynchronously.
                        pendingTrackItem = trackItem;
                        // The listener receives the activity and the item, and the task is kept in
                        // trackInfoLoader so the progress dialog or onDestroy can cancel it.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio132120ResultListener(this, trackItem));
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    return;
                }

                // Read the track's tags asynchronously
                pendingTrackItem = trackItem;
                // Non-stream tracks have their tags read by an asset task for bundled files and by
                // a remote task for URIs.
                TrackInfoCallback tagListener = new Radio132120TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoLoader = assetTask;

                    try {
                        String path = trackItem.uri;
                        // While the playlist is still loading, the folder the playlists are built
                        // with is used instead.
                        String audioFolder = (playlist != null) ? playlist.folder
                                : "Radio132120/radio_playlist_516165_504518_132120";
                        // The asset path is prefixed with the playlist's audio folder when it has
                        // one: folder "audio" and uri "a.mp3" open "audio/a.mp3". While the
                        // playlist is still loading, the folder it is built with is used.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            path = audioFolder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the lookup state is cleared and a
                        // runnable is posted that shows the dialog from the item alone.
                        ex.printStackTrace();

                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio132120TrackInfoRunnable(this, trackItem));
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                    trackInfoLoader = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio132120ErrorRunnable(this));
                }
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
        // The request code is the event stored by setAudioWithPermission, mapping 1, 2 and 3 to
        // ringtone, notification and alarm; the stored track is the one set.
        switch (requestCode) {
            case 1: {
                // An empty result array, which can happen when the request is interrupted, counts
                // as not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now write the ringtone
                    setAudioAsRingtone(permissionRetryCode,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now write the notification sound
                    setAudioAsRingtone(permissionRetryCode,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, now write the alarm sound
                    setAudioAsRingtone(permissionRetryCode,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRetryCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist, an EXPANDED status triggers a fresh expansion and
        // a SAVED status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio132120_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in progress; its presence drives
        // restoringTrackInfo in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll offset is read from the live dialog only while it shows;
        // otherwise the last known value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.fenvetor.virginia.R.id.scrollview);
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

        // Saving refreshSpinning lets a spinner requested before the menu existed start after the
        // restart.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type preference each time the screen becomes visible.
        super.onStart();

        // Load preferences in case they have changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // Binding is started only once; serviceBinding blocks a second bind until onStop
            // resets it.
            serviceBinding = true;
            // The bind intent names the START action and player type; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receiver for player state changes
        if (audioServiceReceiver == null) {
            // Player broadcasts cover state, now-playing text, position, track changes and errors.
            IntentFilter playbackFilter = new IntentFilter
                    ("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        // Receiver to handle setting a song as a ringtone
        if (setRingtoneReceiver == null) {
            // The ringtone receiver is registered for set and error results.
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Receiver for playlist manager messages
        if (playlistManagerReceiver == null) {
            // The playlist manager receiver is registered for loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistFilter);
            }
        }

        // Current time updater
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist
        if (playlistExpandable && !Radio132120_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written to its file unless the manager is already saving.
            savePlaylist();
        }

        // Stop the cache sync
        if (cacheTask != null) {
            // The cache sync is cancelled, and isCancelled stops its loop at the next item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, so no connection outlives the
            // visible screen.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for state changes
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and set to null so the next onStart registers them again.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone set receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        titleBlinker.stop();
        // The time text is left visible and progress updates stop; updateNowPlaying restarts them
        // when the screen returns.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached views makes the next updateNowPlaying rewrite the title and lets the
        // seek bar be looked up again.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh spinner
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control bar background unchanged; the text color is always
        // applied, with -1 meaning the theme's color.
        if (color != -1) {
            toolbarColor = color;

            // Apply color to background of control bar
            LinearLayout controls = (LinearLayout) findViewById(com.fenvetor.virginia.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Music keeps playing when the user leaves the activity
    }

    @Override
    protected void setContentView() {
        // Provides the layout the superclass sets during onCreate.
        setContentView(com.fenvetor.virginia.R.layout.audio_main);
    }

    /**
     * Receiver for when Android sets a new audio file as a ringtone
     */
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
     * Receiver for messages from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists the manager loaded or expanded and reacts to its errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the current playlist with the one we loaded
                boolean playlistIsPlaying = false;
                // Worked out before playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist counts as playing ours.
                if (audioService != null) {
                    playlistIsPlaying = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                }

                // A loaded playlist gets repeat OFF and the effective shuffle setting, whatever
                // was stored with it.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistModeSetting();
                Playlist newList = Radio132120_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // The service receives the new list first, so refreshPlaylistView's auto-play
                    // checks see it.
                    switchPlaylistToService(playlist);
                    refreshPlaylistView();

                    // The loaded playlist is written back to its file.
                    savePlaylist();

                    // The flag computed before the swap decides whether the service is given the
                    // new list again here.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If the track was already playing (and paused), make
                    // sure the UI has the correct state
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // If the service is paused on this playlist, the time text blinks as after
                        // a Paused broadcast.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the current playlist with the one we expanded
                boolean playlistIsPlaying = false;
                // Same handling as a load, but without saving, since expansion was asked to save
                // on its own, and the spinner is stopped.
                if (audioService != null) {
                    playlistIsPlaying = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistModeSetting();
                Playlist newList = Radio132120_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    switchPlaylistToService(playlist);
                    refreshPlaylistView();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts carry a status worth acting on; PLAYLIST_SAVED needs nothing.
            if (!"com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.virginia.Radio132120.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status must be a PlaylistStatus constant name.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error affects the UI here, by stopping the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for state changes of the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from player broadcasts, and only while the service is playing
         * this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, stops blinking and resets the time to
                        // "0:00" and the seek bar to 0.
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null &&
                                currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress, shows play, stops blinking and clears the title
                        // unless it already shows the "no track" text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.fenvetor.virginia.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null &&
                                currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title, time and progress chain and stops blinking.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null &&
                                currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blinker.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows show their new playback marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // A stopped player keeps the title cleared; an empty or missing text shows the "no
                // track" string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.fenvetor.virginia.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // Song title is empty, so use the custom empty title text
                    nowPlayingText = getString(com.fenvetor.virginia.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with their message when one is given.
                String message =
                        intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asynchronously syncs the cache/downloaded state of the
     * playlist items with what's actually in the cache
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass over the playlist that brings each item's cache record in line with the
         * files on disk and the player's state.
         */
        Radio132120 activity;

        public CacheSyncTask(Radio132120 inActivity) {
            super();
            activity = inActivity;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true whenever a cache record changed, so onPostExecute can redraw the list.
            boolean viewNeedsRefreshing = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once before the loop.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                String audioUri;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                // With the service known, the current item of this playlist also gets its playing,
                // streaming or paused cache state; without it only file checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so nothing
                    // matches as current.
                    AudioItem current = (isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked for every item so onStop's cancel ends the pass
                    // promptly.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;

                            final boolean isCurrent = audioItem.matches(current);

                            // If the file is recorded as being in the cache, ensure its
                            // downloaded state matches reality.
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                                // A pinned record whose file is missing, or whose caching is
                                // disabled, is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileIsInCache =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsInCache) {
                                        // File is supposed to be cached but is not, so
                                        // update the cached item and set PINNED to false.
                                        activity.audioCacheService.setFlag(audioUri, false);
                                        viewNeedsRefreshing = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned record is flagged with setFlag(true)
                                    // when its file exists, or reset to NONE when it is gone.
                                    boolean fileIsInCache =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getFilePath(cacheItem.fileName)).exists();
                                    if (fileIsInCache) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsRefreshing = true;
                                }

                                // The state read here is from the record fetched above, before any
                                // setState in this iteration.
                                cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items
                                // start downloading.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An item still marked playing or streaming that is not the
                                    // service's current item of this playlist is marked STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.STOPPED);
                                        viewNeedsRefreshing = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left as is otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    viewNeedsRefreshing = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioUri,
                                            CacheItem.CacheState.PAUSED);
                                    viewNeedsRefreshing = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded file checks run.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(audioUri);

                                if (cacheItem.pinned) {
                                    boolean fileIsInCache =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsInCache) {
                                        // File is supposed to be cached but is not, so
                                        // update the cached item and set PINNED to false.
                                        activity.audioCacheService.setFlag(audioUri, false);
                                        viewNeedsRefreshing = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsInCache =
                                            cacheEnabled &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getFilePath(cacheItem.fileName)).exists();
                                    if (fileIsInCache) {
                                        activity.audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsRefreshing = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is declared with raw types.
            return new Boolean(viewNeedsRefreshing);
        }

        /**
         * Called after cancel(), after doInBackground() returns, on the UI thread
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean viewNeedsRefreshing = (Boolean) result;
            // The list redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && viewNeedsRefreshing && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
