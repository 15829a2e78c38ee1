/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or gets it from
 * Radio132119_PlaylistManager broadcasts, and shows it in a RecyclerView. Play, pause, stop, skip
 * and mode changes go to a bound AudioService as service intents, and the service's state comes
 * back into the controls through local broadcasts and direct calls on the bound instance. When a
 * connecting service already holds a playlist that matches by isSameAs, the activity takes over
 * the service's own Playlist instance, so later index and mode changes land on the object the
 * service uses. The service binding and all three receivers are set up in onStart and taken down
 * in onStop. A pending auto-play request is used by whichever of the service connection or
 * refreshTrackList first has both a playlist and a service. Row context menus start track-info
 * lookups, cache downloads, sharing, and a permission chain that sets a track as a system sound.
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
 * Acts as the listener for its own control buttons, list row clicks and row context menus. Row
 * clicks end in playTrack, and context menu choices end in onContextItemSelected, keyed by group
 * id with the track index as item id.
 */
public class Radio132119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the list that is shown and handed to the service. It is null until onCreate builds it
     * or a manager broadcast delivers it, which is why nearly every handler checks it before use.
     */
    private Playlist playlist;

    /**
     * Sets the tint for the play, pause and stop icons and for the title and time text.
     * applyToolbarColors overwrites it from the toolbar theme or from a swatch color.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets the field back to null, so no receiver
     * is registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * audioService is set when audioConnection connects and cleared in onDestroy. cacheService is
     * set by cacheConnection. Both stay null until their connections are made, and callers fall
     * back to sending service intents when they are null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheBinding;

    /**
     * Holds the track index to start playing automatically, or -1 for none. onCreate reads it from
     * the AutoPlayTrack intent extra only on a fresh start. It is reset to -1 after the first
     * attempt, whether or not that attempt played anything.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored across recreation and
     * compared against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold the contents and scroll position of
     * the track info dialog. They survive recreation through onSaveInstanceState, and
     * onPrepareDialog reads them to fill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is the track whose info lookup is in progress, and pendingTask is the task doing
     * that lookup. Keeping the task lets the progress dialog's cancel listener and onDestroy stop
     * it. Both are cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    com.fenvetor.virginia.TrackInfoTask pendingTask;
    /**
     * Compared with a stream uri in isNewHtml. It is volatile so a value written from another
     * thread is seen by the main thread. It is saved under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Is true only on a fresh start that did not come from a notification. It asks for track 0 to
     * start once, unless an explicit autoPlayTrack takes priority, and is cleared after that
     * single attempt.
     */
    private boolean autoStartPending;
    /**
     * Is true when Playlist.isExpandable reports that the track arrays need expanding. In that
     * case the playlist is loaded, saved and refreshed through the playlist manager instead of
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * startProgressWhenReady records that the refresh spinner was requested before the options
     * menu existed, so onCreateOptionsMenu can start it later. needRefreshAction decides whether
     * the refresh item stays in the menu. refreshItem is null whenever that item was removed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Is true while the track info dialog is up. The dialog's OK and cancel handlers clear it, it
     * is saved across recreation, and onCreate passes a zero max age to the playlist load when it
     * is set.
     */
    boolean showingTrackInfo;

    /**
     * These views are looked up lazily when first needed. onStop nulls seekBar and trackTitleView
     * so the next lookup finds the views of the current layout. playTrack also nulls
     * trackTitleView so that syncPlaybackUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate sets it from AppInfo.getAppNameResId. It is then passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Holds a set-as-sound request (1 ringtone, 2 notification, 3 alarm, plus the track index)
     * while a permission dialog or the system settings screen is open, so the request can resume
     * afterwards. -1 means no request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Static state is set once per class load and shared by every instance of this activity.
     */
    private static boolean initialized;

    private Toast toast = null;

    /**
     * One checker is shared by all instances. isParentReachable uses it.
     */
    private static ParentChecker parentChecker;

    static {
        // Marks the class as loaded.
        initialized = true;
    }

    static {
        // Created once, when the class loads.
        parentChecker = new ParentChecker();
    }

    /**
     * serviceBinding is set when bindService is called and cleared only in onStop. Together with
     * serviceBound it stops onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound = false;

    /**
     * Gates the context menu entries. onCreateItemContextMenu uses these flags to add entries, and
     * onContextItemSelected checks them again, so a disabled choice does nothing even if it is
     * selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed= true;
    private boolean shareMenuEnabled= true;

    // Toggles the current time view on every tick while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility to apply on the next blinker tick. It flips after every tick, so the time
     * view shows on one tick and hides on the next.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Track info results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Built in onCreate. It posts itself again every 1000 ms only while the service reports
     * playing, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater;

    /**
     * Holds the display rotation read in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Turns AudioService broadcasts into updates of the seek bar, time, title, buttons and list
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            AudioService.PlaybackState state;
            int seekPosition;
            String trackTitle;

            // Ignores every broadcast unless the service's playlist matches this activity's
            // playlist by isSameAs. This keeps another screen's playback from changing these
            // controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            } else if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState. A missing or
                // unknown name throws, so the service has to send enum names.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // The seek bar may have been cleared in onStop, so it is looked up again here
                // before being reset to 0.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    // Stops the blinker and leaves the time visible, so a blink that was half
                    // finished when playback stopped does not leave the time hidden.
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Keeps the no_track message but clears any other title. For example, a title
                    // "Station A" becomes blank on stop, while the no_track text stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // The pause button is shown during preparing, through
                // updatePlayPauseButtons(true), so a stream can be paused before it starts
                // playing.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");

                    break;

                case Playing:
                    // syncPlaybackUi restarts the one-second progress updater and refreshes the
                    // time for the newly playing track.
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Starts the blinker. The other three states stop it and make the time visible
                // again.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;
                }

                // Redraws every row so per-row state indicators match the new playback state.
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated in both branches. The seek bar is moved only when it
                // has been found, which happens only after a Stopped broadcast looked it up.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackTitle = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. A real text is blanked while
                // the service is stopped and a non-default title is shown, matching the Stopped
                // handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies results from the playlist manager service: loaded or expanded playlists, a request
     * to expand, and errors that end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changeMedia = false;
                // A loaded playlist always starts with repeat off, and its shuffle mode is taken
                // from the saved preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    changeMedia = true;
                }

                final Playlist playlistWithItems = Radio132119_PlaylistManager.getCurrentPlaylist();

                if (playlistWithItems != null) {
                    playlist = playlistWithItems;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. The service is updated first, keeping its current track.
                    // refreshTrackList then redraws and may carry out a pending auto-play.
                    // savePlaylist then writes the loaded list back through the manager.
                    applyServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    if (changeMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Restarts the blinker when the service is already paused on this playlist,
                    // because no Paused broadcast will arrive for a state that already exists.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles an expanded playlist the same way as a loaded one, except that nothing
                // is saved here.
                boolean changeMedia = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    changeMedia = true;
                }

                final Playlist playlistWithItems = Radio132119_PlaylistManager.getCurrentPlaylist();

                if (playlistWithItems != null) {
                    playlist = playlistWithItems;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    refreshTrackList();

                    if (changeMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it turning.
                hideRefreshAction();
            } else if ("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after saving
            } else if ("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status is sent as a PlaylistStatus name. valueOf throws if the string
                // is not one of those names.
                final String statusString = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    // Only an expansion error ends the refresh spinner. Load and save errors leave
                    // the UI unchanged.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was set successfully
            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Connects the activity to AudioService. It takes the service instance from the binder's weak
     * reference, reconciles playlists, and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder volBinder = (ServiceBinder) binder;
            Playlist loadedPlaylist = null;

            // The weak reference can yield null, so every later use below checks audioService
            // again.
            audioService = (AudioService) volBinder.serviceRef.get();
            serviceBound = true;

            // Syncs the controls first, using whatever the service is playing, before any playlist
            // handover.
            syncPlaybackUi();

            if (audioService != null &&
                isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                loadedPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives this activity's list. A
                // service already holding the same playlist keeps its own, and the activity and
                // adapter switch to that instance so the current index and state stay consistent.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(loadedPlaylist);
                    }
                }

                // Auto-play is allowed only when it will not interrupt something. Examples: the
                // service is stopped, so playback starts; the service is paused on another
                // playlist, so playback starts; the service is paused on this playlist or is
                // playing, so nothing happens.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over the generic auto-start. Either request is used
                // up here even when canAutoPlay is false, so it is never retried.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the audio cache service. Once connected, it selects the cache file and then
     * loads this screen's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder volBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) volBinder.serviceRef.get();
            cacheBound = true;
            // switchCache must run before loadIfNotMissing, so the load goes into the selected
            // cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132119_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Background pass that brings cache entries for this playlist's tracks into line with the
     * files on disk and with the service's playback state. It returns whether anything changed so
     * the list can redraw. The activity field must be set before execute, because every step reads
     * through it.
     */
    final class TrackInfoTask extends AsyncTask {
        Radio132119 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean hasChanged = false;

            // Works only when both a playlist and a cache service exist. Otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Cache states are matched to the service's current item only when the service
                    // plays this playlist. Otherwise an empty item is used as the match target.
                    final boolean currentTrackWasPlayed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = currentTrackWasPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        // Checks for cancellation before each item, so a cancel from onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A pinned entry stays pinned only if caching is enabled and its named
                            // file exists. Otherwise the pin flag is cleared.
                            if (cacheItem.pinned) {
                                boolean pinInfoIsValid;

                                pinInfoIsValid =
                                    cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!pinInfoIsValid) {
                                    activity.cacheService.setFlag(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadInfoIsValid;

                                downloadInfoIsValid =
                                    cacheEnabled &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (downloadInfoIsValid) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                hasChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download enabled, a queued entry starts downloading, but
                            // only for a downloadable item that is not a live stream.
                            if (downloadQueue &&
                                state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!currentTrackWasPlayed || !isCurrentItem)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, and PAUSED while paused. A stopped current track keeps its
                        // existing state.
                        if (isCurrentItem && currentTrackWasPlayed) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    hasChanged = true;
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    hasChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current item, so only the pin and download
                    // checks run.
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.isInCache(uri)) {
                            boolean downloadInfoIsValid;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                downloadInfoIsValid =
                                    cacheEnabled &&
                                    activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!downloadInfoIsValid) {
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    // A valid pin needs no change, so the item is skipped without
                                    // setting hasChanged.
                                    continue;
                                }

                                hasChanged = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                downloadInfoIsValid =
                                    cacheEnabled &&
                                    activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                if (downloadInfoIsValid) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground. Nothing is redrawn after a cancel.
            final Boolean hasChanged = (Boolean) result;

            if (!isCancelled()) {
                if (hasChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132119_activity_title);

        // Inflates the radio controls into the stub. When the layout has no such stub, the
        // controls are simply absent and the button lookups below return null.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(-1);

            View look = musicControlsStub.inflate();

            if (look == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and it gets a click listener only if
        // it exists in the layout.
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

        // The recycler view is required, since it is used without a null check. Its adapter is
        // attached later by refreshTrackList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean fromNotification = false;

        boolean needToAutoStart = false;

        // Restores the dialog, status and spinner state saved in onSaveInstanceState. The keys
        // must match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needToAutoStart = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            // The AutoPlayTrack extra is honored only on a fresh start. After recreation it is
            // ignored, so the same track is not started again.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the launcher sets this to true, a launch from the
        // notification sets it to false, and any recreation sets it to false.
        autoStartPending = savedInstanceState == null && fromNotification == false;

        // Starts new playlist work only when the manager is not already loading or expanding.
        // Otherwise it waits for that work's broadcast.
        if (!Radio132119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio132119_track_types,
                R.array.Radio132119_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager to load the saved playlist file with a maximum age in
                // milliseconds. 86400000 ms is 24 hours. A 0 ms limit is used while the track info
                // dialog is showing or a lookup is being restored.
                loadPlaylistFile(showingTrackInfo || needToAutoStart ? 0L : 86400000L);
            } else {
                // Builds the playlist directly from the four resource arrays, with the same
                // folder, source, modes and id that expandPlaylist uses. The list is ready before
                // any broadcast arrives.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132119/radio_playlist_516165_504518_132119";
                builder = builder.addTracks(
                    this,
                    R.array.Radio132119_track_files,
                    R.array.Radio132119_track_titles,
                    R.array.Radio132119_track_descriptions,
                    R.array.Radio132119_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable, so the refresh menu item can be shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio132119_track_types,
                    R.array.Radio132119_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if an expansion started earlier is still running.
            if (Radio132119_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Updates the seek bar and the current time once a second while playing
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Does nothing until the service is connected, and in that case does not post
                // itself again.
                if (audioService == null) {
                    return;
                } else if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();

                    // A position of -1 means no position is known. The time shows 0:00, and the
                    // seek bar still receives -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Posts itself again one second later only while playing. Pausing or stopping
                    // ends the loop until syncPlaybackUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        };

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View headingView;
        View lineView;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while showingTrackInfo is set and onCreateDialog has
                // inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // A missing or empty title is shown as the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream info and description each use the same pattern:
                    // with text, the heading, divider and text are shown; with null or empty text,
                    // all three are hidden. An empty field therefore leaves no blank section.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks a lookup by item kind: live streams query stream info, assets are read from
            // the APK, and any other item is fetched remotely. Each path stores its task in
            // pendingTask so it can be cancelled.
            case DIALOG_GET_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals the stored lastHtml shows its info with empty
                        // stream details and fetches nothing.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());

                            return;
                        }

                        pendingItem = item;

                        StreamInfoTask infoTask = new StreamInfoTask(new Radio132119ResultListener(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new Radio132119TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            try {
                                AssetInfoTask infoTask = new AssetInfoTask(listener);
                                pendingTask = infoTask;

                                String uri = item.uri;
                                // Asset tracks sit under the playlist folder, or the built-in
                                // folder when there is no playlist. For example, a uri "a.mp3"
                                // opens "<folder>/a.mp3". An empty folder leaves the uri
                                // unchanged.
                                final String folder = playlist != null ? playlist.folder
                                        : "Radio132119/radio_playlist_516165_504518_132119";

                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio132119TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the error runnable is
                    // posted to close the progress dialog.
                    if (handler != null) {
                        handler.post(new Radio132119ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int result) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the lookup and clears the pending
                // state. removeDialog makes the next showDialog build a new dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If the spinner was requested before the menu existed, it is started now that refreshItem
        // is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean itemHandled = true;

        switch (itemId) {
        case R.id.share:
            // The share text is built from what the service is playing: the now-playing text, then
            // the item's uri if it can be shared. If the service has no track, the playlist's
            // current item is used instead.
            String listeningText = "";

            if (audioService != null && audioService.hasTrack()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningText = buildListeningText(playlist.getCurrentItem());
            }

            // If nothing could be described, the text falls back to the listening_to string with
            // the app name.
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

            startActivity(shareIntent);
            break;
        case R.id.refresh:
            // Saves the list position and player state before expanding, so the list can scroll
            // back to it once the refreshed playlist arrives.
            savePlaybackState();
            expandPlaylist();

            Radio132119.getEventName();
            getActivityTitleForAnalytics();
            break;
        // The mode is applied without a toast. itemHandled is false, so the superclass also sees
        // this item.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;
        // Repeat choices apply only when a playlist exists. Without one they fall through to the
        // superclass.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(mode, null);
            } else {
                itemHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(mode, null);
            } else {
                itemHandled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                setRepeatMode(mode, null);
            } else {
                itemHandled = false;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            // Stop goes to the service as its stop action intent, not as a direct call.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            itemHandled = false;
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus pmStatus = Radio132119_PlaylistManager.readStatus(this);

            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a preference changed elsewhere takes effect.
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this screen assigns to audioService.playerType and
            // sends in its play intents.
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the five AudioService actions. Each receiver is registered on the local
        // broadcast manager, so only broadcasts sent inside this app reach it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls right away in case the service is already connected. Otherwise
        // onServiceConnected does it.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved here only when the manager is neither saving nor expanding, so
        // this save does not overlap manager work already running.
        if (playlistExpandable && !Radio132119_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Also unbinds while a bind is still pending, since bindService was already called on
        // audioConnection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        blinker.stop();
        // Removes the pending progress update and leaves the time visible, so nothing posts to the
        // view while stopped.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropped so that the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Menu.NONE is 0, so the groups are 6 for info, 1 ringtone, 2 notification, 3 alarm
            // and 4 share. Track info is offered only when the row's item exists.
            menu.add(Menu.NONE + 6, (int) trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio (see hasPhoneRadio).
        if (ringtoneAllowed && hasPhoneRadio()) {
            menu.add(Menu.NONE + 1, (int) trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(Menu.NONE + 2, (int) trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(Menu.NONE + 3, (int) trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(Menu.NONE + 4, (int) trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        Radio132119.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            // Before sending play, the service is given this playlist. Play starts at the current
            // index, or at 0 with no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                startService(intent);

                Radio132119.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, it moves to the previous track. Otherwise only
            // the local cursor moves, and the list is redrawn to show the new current row.
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter tracksView = recyclerView.getAdapter();

                if (tracksView != null) {
                    tracksView.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter tracksView = recyclerView.getAdapter();

                if (tracksView != null) {
                    tracksView.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle. The current mode comes from the saved preference, so a mode set
            // earlier is respected even after the playlist is rebuilt.
            Playlist.ShuffleMode modeToSet;
            String toastMessage;
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                modeToSet = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                modeToSet = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(modeToSet, toastMessage);
        } else if (id == R.id.indicator_repeat) {
            String toastMessage;
            Playlist.RepeatMode modeToSet;
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode previousMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (previousMode) {
                case OFF:
                    modeToSet = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    modeToSet = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    modeToSet = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(modeToSet, toastMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        Intent intent;
        AudioItem audioItem;
        String uri;
        boolean invalidDownload;

        // Items without a track index, id -1, belong to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
            // For ringtone, notification and alarm, the system write-settings permission is
            // checked first. Without it, the user is asked to grant it, and the request resumes in
            // onActivityResult.
            case 1:
                if (!ringtoneAllowed) {
                    break;
                } else if (canWriteSettings()) {
                    setAsSound(SET_RINGTONE_REQUEST, itemIndex);
                } else {
                    requestWriteSettings(SET_RINGTONE_REQUEST, itemIndex);
                }

                return true;
            case 2:
                if (!notificationAllowed) {
                    break;
                } else if (canWriteSettings()) {
                    setAsSound(SET_NOTIFICATION_REQUEST, itemIndex);
                } else {
                    requestWriteSettings(SET_NOTIFICATION_REQUEST, itemIndex);
                }

                return true;
            case 3:
                if (!alarmAllowed) {
                    break;
                } else if (canWriteSettings()) {
                    setAsSound(SET_ALARM_REQUEST, itemIndex);
                } else {
                    requestWriteSettings(SET_ALARM_REQUEST, itemIndex);
                }

                return true;
            // Shares a description of the chosen row, or the app-name fallback when the
            // description is empty. An index with no item, or no playlist, shows an error toast
            // instead.
            case 4:
                if (!shareAllowed) {
                    break;
                }

                String listeningText = "";

                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        listeningText = buildListeningText(audioItem);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);

                return true;
            // Starts the track info lookup: the item is stored as pending and the progress dialog
            // is shown, and onPrepareDialog then starts the task.
            case 6:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }

                return true;
            // Downloads the track and plays it when finished. A PendingIntent to the AudioService
            // play action is handed to the cache service as the autoplay trigger. Live streams and
            // items that cannot be downloaded are ignored.
            case 11:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(itemIndex);

                invalidDownload = audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream();

                if (invalidDownload) {
                    return true;
                }

                // Each PendingIntent gets its own code from RequestCodes.next, so the play and
                // load intents do not replace one another.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;

                String title = audioItem.title;

                intent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", (int) itemIndex);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                if (currentPlaylist != null) {
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132119_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                }

                // Attaches a PendingIntent that reloads the saved playlist file through the
                // manager. The service can fire it when the download finishes.
                Intent loadIntent = Radio132119_PlaylistManager.createLoadIntent(this, "Radio132119_playlist.json");
                intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent intentToFire = PendingIntent.getService(this, requestCode, intent, 0);

                if (intentToFire == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Calls the cache service directly when it is connected. Otherwise the same
                // request is sent as a DOWNLOAD intent with autoplay set.
                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.uri, false, true, intentToFire);
                } else {
                    intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", intentToFire);

                    startService(intent);
                }

                Radio132119.getEventName();
                getActivityTitleForAnalytics();

                return true;
            // Downloads without playing, using the same direct-or-intent choice as group 11.
            case 12:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(itemIndex);

                invalidDownload = audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream();

                if (invalidDownload) {
                    return true;
                }

                uri = audioItem.uri;

                if (cacheService != null) {
                    cacheService.startDownload(uri);
                    return true;
                }

                intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", uri);
                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);

                startService(intent);

                return true;
            // Cancelling needs the connected cache service. Without it, the choice does nothing.
            case 13:
                if (playlist == null || cacheService == null) {
                    return true;
                }

                audioItem = playlist.getItem(itemIndex);

                if (audioItem == null) {
                    return true;
                }

                uri = audioItem.uri;

                cacheService.cancelDownload(uri);

                return true;
            // Both groups start playback of the chosen track.
            case 14:
            case 15:
                playTrack(itemIndex);

                Radio132119.getEventName();
                getActivityTitleForAnalytics();

                return true;
            // Pauses only if the chosen row is the current track of the playlist the service is
            // playing. Any other row is ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets a track's saved progress to 0. If it is the service's current track, the
            // player is also reset. If it is not, the cache service must be connected for anything
            // to happen.
            case 18:
                boolean trackWasPlaying = false;
                boolean itemIsTrackToReset = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        trackWasPlaying = true;
                    }

                    if (trackWasPlaying) {
                        itemIsTrackToReset = true;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            itemIsTrackToReset = true;

                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                    }

                    if (itemIsTrackToReset) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not connected.
            case 19:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(itemIndex);

                if (audioItem == null) {
                    return true;
                }

                if (cacheService != null) {
                    cacheService.deleteCached(audioItem.uri);
                } else {
                    intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                    
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the info dialog is showing. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingRequestIndex, 1);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingRequestIndex, 2);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, granted or not.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControlsLayout != null) {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setAsSound(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, once storage permission is granted.
     * The request is stored first, so the permission callbacks can resume it with the same type
     * and index.
     */
    private void setAsSound(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request type doubles as the permission request code,
                                    // which is why onRequestPermissionsResult switches on the same
                                    // constants.
                                    ActivityCompat.requestPermissions(Radio132119.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Radio132119.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
            }

            return;
        }

        // Maps request types to the service's sound types. For example, an alarm request (3)
        // starts the service with type 4.
        switch (type) {
        case SET_RINGTONE_REQUEST: startSetSoundService(index, 1); break;
        case SET_NOTIFICATION_REQUEST: startSetSoundService(index, 2); break;
        case SET_ALARM_REQUEST: startSetSoundService(index, 4); break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the manager to load the playlist file. If the file is older than maxAge milliseconds,
     * the manager answers with PLAYLIST_NOT_LOADED, and the list is then expanded.
     */
    private void loadPlaylistFile(final long maxAge) {
        Intent intent = new Intent(
            "com.fenvetor.virginia.Radio132119.PlaylistManager.action.LOAD",
            null,
            this,
            Radio132119_PlaylistManager.class
        );

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132119_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen, whose result
     * returns to onActivityResult. Cancel or dismiss drops the stored request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the settings page for this app's own package.
                            intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Sends the chosen track to SetRingtoneService after checking that external storage is
     * mounted, that the track exists, and that it is not a live stream.
     */
    private void startSetSoundService(final int tracksIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = playlist.isValidIndex(tracksIndex) ? playlist.getItem(tracksIndex) : null;

            final boolean audioItemWasRetrieved = audioItem != null;

            if (audioItemWasRetrieved) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent;
                // Type 1 (ringtone) is refused on devices without a phone radio.
                if (!hasPhoneRadio() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    intent = new Intent(this, SetRingtoneService.class);
                }

                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the text to share for an item. Example: title "Song", artist "A", no album, year
     * "1999", shareable uri u gives "Song (A, 1999) u", wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                final boolean hasDetails = hasArtist || hasAlbum || hasYear;

                if (hasDetails) {
                    title += " (";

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

                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackText = title;
            } else {
                // With no title, the uri alone is used, even when it is not marked shareable. An
                // empty uri yields an empty result.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Returns the name of sound type 1, 2 or 4. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeRes;

        switch (soundType) {
            case 1:
                soundTypeRes = R.string.ringtone;
                break;
            case 2:
                soundTypeRes = R.string.notification_sound;
                break;
            case 4:
                soundTypeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(soundTypeRes);
    }

    /**
     * Shows pause and hides play only when show is true and the service is on this playlist. In
     * every other case play is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(final boolean show) {
        final boolean isCurrentPlaylistPlaying = show && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A shared preferences file keyed by KEY_AUDIO_ACTIVITY, holding the shuffle and repeat modes.
     * The list position uses getPreferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(KEY_AUDIO_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * Attaches a PlaylistAdapter, or points the existing adapter at the current playlist. It then
     * restores the saved scroll position and carries out a pending auto-play if the service is
     * connected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter listAdapter;

        if (recyclerView.getAdapter() == null) {
            listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132119);

            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
                ((PlaylistAdapter) listAdapter).setPlaylist(playlist);
            }
        }

        // Reads the index that savePlaybackState stored. 0 is used when none was saved.
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

        if (appPrefs != null) {
            int lastFullyVisibleItem = appPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastFullyVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            boolean changeMedia = false;

            // A pending auto-play is carried out here only when the service is stopped, or is
            // paused on a different playlist. Either way the request is then consumed and not
            // retried.
            if (autoPlayTrack >= 0) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    changeMedia = true;
                }

                if (audioService.isStopped() || (audioService.isPaused() && !changeMedia)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    changeMedia = true;
                }

                if (audioService.isStopped() || (audioService.isPaused() && !changeMedia)) {
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track and playback state
    private void applyServicePlaylist(final Playlist playlistWithItems) {
        // Does nothing without a service or a new playlist. When the service's playlist neither
        // equals the new one nor matches it by isSameAs, the method returns before handing
        // anything over.
        if (audioService != null && playlistWithItems != null) {
            final Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSameAs(playlistWithItems)) {
                        return;
                    }

                    // Finds the track the service is on inside the new list. The service's index
                    // is kept only if it still points at the service's current item. Otherwise
                    // that item is found by indexOf, then by uri. For example, an item at index 2
                    // that is now at index 5 sets index 5.
                    int trackIndex = existingPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        trackIndex = -1;

                        if (item != null) {
                            trackIndex = playlistWithItems.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = playlistWithItems.indexOfUri(item.uri);
                            }
                        }
                    }

                    // If no match is found, the new list's current index is left unchanged.
                    if (playlistWithItems.isValidIndex(trackIndex)) {
                        playlistWithItems.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's state into the new list, so the adapter shows the right
                // state before the next broadcast.
                playlistWithItems.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlistWithItems);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves through the manager. The intent carries only the file name, so the list to write is
     * first set with setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.fenvetor.virginia.Radio132119.PlaylistManager.action.SAVE",
            null,
            this,
            Radio132119_PlaylistManager.class
        );

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132119_playlist.json");

        Radio132119_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sets the current index and, if both the row's item and the service exist, gives the service
     * this playlist and sends a play intent for that index. The playlist cursor moves even when
     * the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is required here, because playTrack is only reached after refreshTrackList
        // has attached one.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", (int) trackIndex);

            startService(intent);

            // Cleared so that the next syncPlaybackUi rewrites the title for the new track.
            trackTitleView = null;

            // If the service is not bound yet, binding with the play intent delivers the
            // connection later. If it is bound, the controls are synced now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Returns true whenever the service's playlist matches this one by isSameAs, whatever the
     * playback state. Returns false when either is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            return playlist.isSameAs(audioService.getPlaylist());
        }
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's playlist, then stores it
     * under PLAYLIST_MODE. commit writes synchronously, so getPlaylistMode reads the new value
     * right away.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences appPrefs = getAppPrefs();

        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat on the service through its setter and on this playlist directly, then stores it
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appPrefs = getAppPrefs();

        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Starts playlist expansion. An empty placeholder playlist with this screen's folder, modes
     * and id goes to the manager, then the four resource array ids are sent. The manager is asked
     * to save after expanding, and the spinner is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.fenvetor.virginia.Radio132119.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio132119_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132119/radio_playlist_516165_504518_132119";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio132119_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132119_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132119_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132119_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132119_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132119_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the spinner in place of the refresh item. If the menu is not built yet, this is
     * recorded in startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred request, so a later menu build does
     * not start the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the shuffle mode in this order: the saved preference, this playlist, the service,
     * then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Looks up the time view on first use. If the layout has no such view, the text is dropped.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the text in statusText even when no title view is found, so it is saved and can be
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns true when there is no TelephonyManager at all. Only a known PHONE_TYPE_NONE counts
     * as no radio.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the first fully visible row, with -1 replaced by 0, plus the playlist's state name
     * and current index. refreshTrackList scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            final int firstCompletelyVisibleItemIndex = itemIndex != -1 ? itemIndex : 0;

            final SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

            if (appPrefs != null) {
                final SharedPreferences.Editor prefsEditor = appPrefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstCompletelyVisibleItemIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service, but only when it is on this playlist. The
     * title is written only when trackTitleView is null, meaning after a reset, and the one-second
     * updater is reposted only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removes the callback before posting it, so repeated syncs keep one updater
                    // running instead of several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reuses a single Toast, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the control color from the toolbar theme's text color. Any other value is used
     * directly. The play, pause and stop icons and the title and time text are then tinted with
     * primaryColor.
     */
    private void applyToolbarColors(int backgroundColor) {
        int themeRes;
        Context themeResID;

        if (backgroundColor != -1) {
            primaryColor = backgroundColor;
        } else {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                themeResID = ThemeUtils.getThemedContext(this, themeRes);
                backgroundColor = ThemeUtils.getTextColor(themeResID);
                primaryColor = backgroundColor;
            }
        }
        toolbarTextColor = primaryColor;

        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            themeResID = ThemeUtils.getThemedContext(this, themeRes);

            toolbarTextColor = ThemeUtils.getTintColor(themeResID, primaryColor);
        }

        final ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView tw = (TextView) findViewById(R.id.track_title);
        if (tw != null) {
            tw.setTextColor(primaryColor);
        }

        final TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(primaryColor);
        }

        final ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns false for a null source or one equal to lastHtml, and true otherwise.
     */
    private boolean isNewHtml(final String source) {
        if (source == null || source.equals(lastHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called with the lookup result. It clears the pending lookup, then on the handler thread
     * closes the progress dialog, fills the info fields and opens the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String trackInfo = "";
                    String separator = System.getProperty("line.separator");

                    // A null or empty info object shows only the item title. Otherwise a non-empty
                    // song title is added after a blank line, and a status and listener summary is
                    // built.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // info.status 0 shows as offline and any other value as online, followed
                        // by listeners, peak, maximum and bitrate lines.
                        trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true; showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers' hooks: closeDialog ends the lookup, saveCurrentView starts the
     * dialog at the top and refreshViews has nothing to do, since onPrepareDialog fills the views.
     */
    void closeDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    void saveCurrentView() {
        trackInfoScrollY = 0;
    }

    void refreshViews() {
    }

    /**
     * Names the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String KEY_AUDIO_ACTIVITY = "com.fenvetor.virginia.AudioActivity";
    /**
     * The sound request codes 1 to 3 also serve as permission request codes. 50 identifies the
     * return from the write-settings screen in onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

}
