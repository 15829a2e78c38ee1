/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and the local broadcasts it sends. onCreate gets the
 * playlist in one of three ways: it builds it straight from resource arrays, asks
 * Radio132111_PlaylistManager to load the saved JSON file, or waits for a load or expand that is
 * already running. The result returns through PlaylistManagerReceiver. The activity and the
 * service share one Playlist. Most UI updates happen only while isPlayingPlaylist() confirms the
 * service holds this same list, so broadcasts about another list leave the controls alone. onStart
 * binds the service and registers three receivers, and onStop saves, unbinds and unregisters them
 * again, so these two calls must stay paired. Context-menu groups set sounds (through a two-step
 * permission flow), share, show track info (dialogs 3 then 2) and drive cache downloads.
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
 * Serves as its own button click listener and as the adapter's item-click and context-menu
 * listener, so every control and row action comes back through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio132111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean flagDefault = true;
    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it about
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Reconciles each playlist entry with the audio cache off the main thread, checking files on
     * disk and, when the service is bound, the play state. It returns Boolean true if any setFlag
     * or setState call was made, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read throughout doInBackground but set by no constructor, so the caller must assign it
         * before execute or the first access throws NullPointerException.
         */
        Radio132111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true at each cache change below; a pass that changes nothing returns false
            // and leaves the list as drawn.
            boolean flagRet = false;
            int index = 0;
            // The walk needs both the playlist and a bound cache service; with either missing the
            // task does no work and reports false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once before the loop, so a change made during the walk is
                // picked up only by the next run.
                boolean flagCache = CacheSettings.isCacheEnabled();
                boolean flagQueued = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, play states are synced as well; the else branch
                // further down does only the on-disk checks.
                if (activity.audioService != null) {
                    // flagPlaylist is true when the service plays this very list. Otherwise
                    // AudioItem.empty() is used as the current item, so a track of some other list
                    // is not marked as current here.
                    boolean flagPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = flagPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // walk between entries instead of after the whole list.
                    while ((index < size) && (!isCancelled())) {
                        AudioItem item2 = activity.playlist.getItem(index);
                        if (item2 != null) {
                            String url = item2.uri;
                            // Marks the row that the service reports as its current item; it
                            // decides both the STOPPED reset and the PLAYING/PAUSED marks below.
                            boolean flagCurrent = item2.matches(item);
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry keeps its flag only while caching is on and its
                                // file exists; otherwise the flag is cleared and the row redraws.
                                if (ci.pinned) {
                                    // Counts as on disk only when caching is enabled, the entry
                                    // has a non-empty file name and getFilePath of that name
                                    // exists as a file.
                                    boolean flagOnDisk = (flagCache) && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    if (!flagOnDisk) {
                                        activity.audioCacheService.setFlag(url, false);
                                        flagRet = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry gets its flag set when its file
                                    // is present and drops to NONE when it is not; flagRet turns
                                    // true in both cases, so the row redraws either way.
                                    boolean flagOnDisk = flagCache && (activity.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    if (flagOnDisk) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    flagRet = true;
                                }
                                // Queued entries start downloading here only when auto-download is
                                // on and the item is a downloadable track that is not a live
                                // stream; a live stream stays queued.
                                CacheItem.CacheState cs = ci.state;
                                if (flagQueued && cs == CacheItem.CacheState.QUEUED) {
                                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item2.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track of this list is reset to STOPPED, so
                                    // only one row shows as active.
                                    if ((!flagPlaylist) || (!flagCurrent)) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        flagRet = true;
                                    }
                                }
                            }
                            // This check runs for every item, cached or not. While the service
                            // plays, the current row becomes STREAMING or PLAYING; while it is
                            // paused, the row becomes PAUSED.
                            if (flagPlaylist && (flagCurrent) &&
                                    (activity.audioService.isPlaying())) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    flagRet = true;
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    flagRet = true;
                                }
                            } else if (flagPlaylist) {
                                if (flagCurrent) {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        flagRet = true;
                                    }
                                }
                            }

                        }

                        index++;
                    }

                } else {
                    // Without the audio service, only the pinned and DOWNLOADED disk checks run.
                    // Play marks are left as they are until a pass runs with the service bound.
                    int size = activity.playlist.size();
                    while ((index < size) && !isCancelled()) {
                        AudioItem item3 = activity.playlist.getItem(index);
                        if (item3 != null) {
                            String url = item3.uri;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.pinned) {
                                    // The empty then-branch keeps the pinned flag when the file is
                                    // present; only the else branch clears it.
                                    if (flagCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                                    } else {
                                        activity.audioCacheService.setFlag(url, false);
                                        flagRet = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same rule as in the bound branch: the flag is set if the
                                    // file is there, otherwise the state drops to NONE, and the
                                    // row redraws in both cases.
                                    if (flagCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(ci.fileName)).exists()) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    flagRet = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // Boxed so onPostExecute can unbox it; with no playlist or no cache service this is
            // false.
            return new Boolean(flagRet);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled pass never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            // A cancel that arrives after the background work has finished still stops the redraw
            // here.
            if (!isCancelled()) {
                if (bResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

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
     * Turns AudioService broadcasts into updates of the controls. Each action is handled only
     * while isPlayingPlaylist() holds, so a service playing some other list leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                // The state arrives as an enum name; valueOf throws NullPointerException when the
                // extra is missing and IllegalArgumentException for an unknown name.
                if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                    intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                    switch (state) {
                        // While a track is loading the new title is shown, the pause button
                        // appears, blinking stops with the label left visible, and position resets
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                showTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            showCurrentTime("0:00");
                            break;
                        // refreshPlayerUi also restarts the one-second progress updater for the
                        // new track.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Blinking the time label is the only pause indicator here; the position
                        // stays where it stopped.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // The seek bar is looked up again because onStop clears that field. After
                        // stop the position reads 0:00 and the play button returns.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            showCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text,
                            // which is left so the label still explains why nothing is playing.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                showTrackTitle("");
                            }
                            break;
                    }

                    // After any state change the whole list redraws, so the current row shows its
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing. It moves the seek bar when
                    // one exists, and both branches update the time label.
                    if (seekBar != null) {
                        int tempPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(tempPos);
                        showCurrentTime(TimeFormatter.format(tempPos));
                    } else {
                        int tempPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                        showCurrentTime(TimeFormatter.format(tempPos));
                    }
                } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String sText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A real text is blanked when the
                    // service has stopped and the label shows something other than no_track, so a
                    // stale title does not come back after stop.
                    if ((sText != null) && (sText.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            sText = "";
                        }
                    } else {
                        sText = getString(R.string.no_track);
                    }
                    showTrackTitle(sText);
                } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error broadcast without a message
                    // leaves the title as it was.
                    String sText = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                    if (sText != null) {
                        showTrackTitle(sText);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the playlist
     * field, goes to the service when the service has no list or the same list, and rebuilds the
     * adapter. A failed load falls through to expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean flagPlaying = false;
            String action = intent.getAction();
            // A saved playlist file was read successfully.
            if ("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because isSameAs must compare the
                // service's list with the old list, not with the newly loaded one.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    flagPlaying = true;
                }
                // The repeat and shuffle values stored on the loaded object are overwritten:
                // repeat is set to OFF and shuffle to the mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns the list through a static slot; a null result leaves the
                // current list and UI unchanged.
                Playlist ploadedPlaylist = Radio132111_PlaylistManager.getLoadedPlaylist();
                if (ploadedPlaylist != null) {
                    playlist = ploadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Can return early without giving the list to the service when the service
                    // holds a different list; flagPlaying below covers handing it over in that
                    // case.
                    setLoadedPlaylistFromManager(playlist);
                    setUpTrackList();
                    // Saved again at once, so the file carries the modes that were just
                    // overwritten.
                    savePlaylistToFile();
                    // When the service had no list or the same one, it gets the new object
                    // directly, so both sides share one instance.
                    if (flagPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // After a reload the blinking pause indicator is restored when the service is
                    // paused on this list.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                        blinker.start();
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable load result the list is built again from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    flagPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist1 = Radio132111_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistFromManager(playlist);
                    // Rebuilds or refreshes the adapter and handles any pending auto-play, now
                    // that the list exists.
                    setUpTrackList();
                    if (flagPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expand
                // does not leave it spinning.
                stopRefreshIndicator();
            } else if ("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Load and save errors leave the screen as it is; only an expand error has a
                // spinner to stop.
                String sStatus = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; neither branch changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gives "radio_event": "Radio" lower-cased, then "_" and "event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Background colour from onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to showTrackTitle. It is saved in the instance state and compared with
     * no_track to decide whether the title may be cleared.
     */
    private String statusText;
    /**
     * Set in audioServiceConnection and cleared in onDestroy; it can be null at any point before
     * the connection arrives, so callers check it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from bindService until onStop. It stops onStart from binding a second time while a
     * connection is still pending.
     */
    private boolean audioServiceBinding;
    /**
     * Filled by audioCacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Resource id of the app name, read in onCreate while it is -1. It supplies the share text
     * when no track text exists.
     */
    int defaultStationResId = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Menu action (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the track index of the pending sound request, not a ringtone type; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * True while dialog 2 should be on screen. It is saved across recreation and makes onCreate
     * ask for the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe a list the manager must expand. It turns on saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification. The first code path that has
     * both the list and the service plays track 0 and clears it.
     */
    private boolean playFirstTrack;
    /**
     * Set true when a configuration change retains state and reset false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Keeps the refresh menu item; when it is false, onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when there is no menu or no refresh
     * action; the spinner code checks it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request that came before the menu existed, so onCreateOptionsMenu can
     * start the spinner once the item is there.
     */
    private boolean startProgressWhenReady;

    /**
     * A single Toast reused by showToast, so quick repeated messages replace the text of one
     * toast.
     */
    private Toast toast = null;
    /**
     * Icon and text tints for the player controls; applyToolbarTheme replaces both.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioCacheBound = false;

    /**
     * Switches for the row context menu and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean showShareAction = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra on a fresh start, otherwise -1. It is used once, by
     * setUpTrackList or by the service connection, whichever first has both the list and the
     * service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the service's playlist with this activity's list when the bind completes, then
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef is dereferenced to reach the service; the null checks below
            // cover a null result.
            audioService = ((AudioService) (((ServiceBinder) service).serviceRef).get());
            audioServiceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                blinker.start();
            }
            // A service with no list or an empty one receives this activity's list without
            // autostart. A service that already holds the same list keeps its object, which this
            // activity and its adapter adopt, so both sides share one Playlist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistNew = audioService.getPlaylist();
                    if ((playlistNew == null) || (playlistNew.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(playlistNew)) {
                        playlist = playlistNew;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistNew);
                        }
                    }

                    // Auto-play may start only when the service is stopped, or is paused on some
                    // other list; a track that is playing is not interrupted.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit index wins over playFirstTrack. Both requests are cleared even
                    // when canAutoPlay is false, so each fires at most once.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        playFirstTrack = false;
                    } else {
                        if (playFirstTrack) {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            playFirstTrack = false;
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Reaches the cache service through the same serviceRef pattern as the audio
            // connection.
            audioCacheService = ((AudioCacheService) (((ServiceBinder) service).serviceRef).get());
            audioCacheBound = true;
            // Switches the cache to "audio_cache.dat", then loads "Radio132111_cache.dat" through
            // loadIfNotMissing.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132111_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and connectTask are reset; audioCacheService keeps its reference.
            audioCacheBound = false;
            connectTask = null;
        }
    };
    /**
     * Cleared when the cache connection drops.
     */
    private PlaylistLoader connectTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time label between visible and hidden. Stopping the timer leaves the
     * label in whatever state the last tick set, so every stop call in this class is followed by
     * setting the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flip happens after the set, so the first tick applies the starting false
                // value and hides the label.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Built during construction on the main thread, so runnables posted to it run on the UI
     * thread, where showDialog and removeDialog are allowed.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time label, then posts itself again after 1000 ms only while the
     * service plays. It therefore stops by itself on pause or stop; refreshPlayerUi starts it and
     * onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int tempPos = audioService.getPosition();
                    // -1 means the service has no position to report, and the label shows 0:00 in
                    // that case.
                    if (tempPos != -1) {
                        seekBar.setProgress(tempPos);
                        showCurrentTime(TimeFormatter.format(tempPos));
                    } else {
                        seekBar.setProgress(tempPos);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar the updater is posted on the time label, the same view
                    // that refreshPlayerUi and onStop remove it from.
                    int tempPos = audioService.getPosition();
                    if (tempPos != -1) {
                        showCurrentTime(TimeFormatter.format(tempPos));
                    } else {
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Texts for dialog 2, set before showDialog(2) and read in onPrepareDialog;
     * onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, reset to 0 for new content and restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, non-null while dialog 3 is up. It is saved as
     * GettingTrackInfo, so a recreated activity starts the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup; it is cancelled by cancelling dialog 3 and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL recorded by the stream lookup's error callback, which isNewTrackInfoUrl checks.
     * It is volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastCheckedUrl;

    /**
     * Builds the share text for one item. A title with artist "A" and year "1999" gives "Song (A,
     * 1999)", and a linked item then gets " " plus its URL. With no title, the URL alone is used.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            String itemArtist;
            String itemAlbum;
            String itemYear;
            String itemUrl;
            StringBuilder sbTitle = new StringBuilder();
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;
                itemUrl = item.uri;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                sbTitle.append(itemTitle);
                // The brackets list only the fields present: artist "A" with album "B" and no year
                // gives " (A, B)", while album "B" alone gives " (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    sbTitle.append(" (");
                    if (hasArtist) {
                        sbTitle.append(itemArtist);
                        if (hasAlbum) {
                            sbTitle.append(", ").append(itemAlbum);
                        }
                        if (hasYear) {
                            sbTitle.append(", ").append(itemYear);
                        }
                    } else if (hasAlbum) {
                        sbTitle.append(itemAlbum);
                        if (hasYear) {
                            sbTitle.append(", ").append(itemYear);
                        }
                    } else {
                        if (hasYear) {
                            sbTitle.append(itemYear);
                        }
                    }

                    sbTitle.append(")");
                }
                // sbTitle already holds the non-empty title here, so the space before the URL is
                // always added.
                if (item.hasShareableUri()) {
                    if (sbTitle.length() > 0) {
                        sbTitle.append(" ");
                    }
                    sbTitle.append(itemUrl);
                }
                nowPlayingText = sbTitle.toString();
            } else {
                // With no title, a non-empty URL is the whole text; when both are empty the result
                // stays "" and callers fall back to the app name.
                itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    nowPlayingText = item.uri;
                }

            }

        }

        // For example, "Song (A, 1999)" is passed as the single argument of listening_to. An empty
        // text returns "", not the wrapped string.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlayingText}) : "";
    }

    /**
     * requestCode is the menu action (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code. trackIndex is the track position. Both are kept in fields so the
     * permission callbacks can resume.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // Writing the sound file needs external storage write access; 0 is
        // PackageManager.PERMISSION_GRANTED.
        boolean bHasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (bHasPermission) {
            // Actions 1 and 2 pass through as types 1 and 2, but action 3 becomes type 4, the
            // RingtoneManager alarm type.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
            }
            // Cleared so onActivityResult and onRequestPermissionsResult find nothing pending once
            // the service has been started.
            Radio132111.this.permissionRequestCode = -1;
            Radio132111.this.pendingRingtoneType = -1;
        } else {
            // After an earlier refusal a rationale dialog comes first; only its positive button
            // goes on to the system request.
            boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (bShowRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // -1 is the positive button and -2 the negative; any answer other
                                // than positive drops the pending request.
                                switch (which) {
                                    default:
                                        Radio132111.this.permissionRequestCode = -1;
                                        Radio132111.this.pendingRingtoneType = -1;
                                        break;
                                    case -2:
                                        Radio132111.this.permissionRequestCode = -1;
                                        Radio132111.this.pendingRingtoneType = -1;
                                        break;
                                    case -1:
                                        // Passes the saved field rather than the local code, so
                                        // onRequestPermissionsResult dispatches on the same action
                                        // number 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio132111.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"}, Radio132111.this.permissionRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio132111.this.permissionRequestCode = -1;
                                Radio132111.this.pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No rationale is needed, so the system prompt is shown directly. The result
                // arrives in onRequestPermissionsResult with requestCode as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
    }

    /**
     * maxAge is the maximum age, in milliseconds, of a saved playlist that the manager will
     * accept.
     */
    private void loadPlaylist(long maxAge) {
        // The answer comes back as one of the manager broadcasts that PlaylistManagerReceiver
        // listens for.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132111.PlaylistManager.action.LOAD", null, this, Radio132111_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132111_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the stream lookup result. It clears the running lookup, then, on the main thread
     * through handler, swaps progress dialog 3 for info dialog 2. With a null info or
     * ShoutcastInfo.empty(), only the item title and description are shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        Radio132111.this.trackInfoTask = null;
        Radio132111.this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String s;
                    removeDialog(3);
                    // The empty case is detected by reference, against the object
                    // ShoutcastInfo.empty() returns.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String s2 = System.getProperty("line.separator");
                        boolean flagTitle = info.getSongTitle().length() > 0;
                        // A status of 0 counts as offline, and any other value as online.
                        boolean flagOnline = info.status != 0;
                        if (flagTitle) {
                            // The server's song title goes below the item title, separated by a
                            // blank line made from two line separators.
                            trackInfoTitle = item.title + s2 + s2 + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each filled into its own format string.
                        s = getString(flagOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + s2 + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + s2 + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + s2 + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + s2 + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        s = "";
                    }
                    trackInfoShoutcast = s;
                    // Streams have no tags, so artist, album and year are cleared and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup, so that it is not saved with the instance state and started
     * again. Called by the track info helpers.
     */
    void hideTrackInfoProgress() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** Shows a newly filled track info dialog from its top. */
    void updateTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    /** Called by the track info helpers just before dialog 2 is shown; nothing more to do here. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument (-1 positive,
     * -2 negative); a back press or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing is true and the service plays this list; in every
     * other case the play button shows. Both buttons are looked up again after their fields are
     * cleared.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton) (findViewById(R.id.play)));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) (findViewById(R.id.pause)));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastCheckedUrl. A null URL gives false and is
     * handled as if it had already failed.
     */
    private boolean isNewTrackInfoUrl(String url) {
        boolean flagNew = false;
        if ((url != null) && (!url.equals(lastCheckedUrl))) {
            flagNew = true;
        } else {
            flagNew = false;
        }

        return flagNew;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and then only has its text changed.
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
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package; onActivityResult then retries with the saved action
     * and track. Any other button, or cancel, drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                Radio132111.this.permissionRequestCode = -1;
                                Radio132111.this.pendingRingtoneType = -1;
                                break;
                            case -2:
                                Radio132111.this.permissionRequestCode = -1;
                                Radio132111.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                // Opens the per-app "modify system settings" screen, addressed
                                // with a package: URI.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                                // Request code 50 is the one onActivityResult checks for.
                                Radio132111.this.startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio132111.this.permissionRequestCode = -1;
                        Radio132111.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Gives a freshly loaded list to the service while keeping the service's place in it. If the
     * service has no list, the new list is simply handed over. If the service's list differs from
     * the activity's, the new list is handed over only when it is the same playlist as the
     * service's, with its current index moved to the service's track.
     */
    private void setLoadedPlaylistFromManager(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the activity's, the index matching is skipped and
                // only the state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing some other playlist, so it keeps that list and is
                        // not given this one.
                        return;
                    }
                    // The service list's own index is trusted only while the item at that index is
                    // still the service's current item.
                    int i = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list first by item and
                    // then by URI. For example, an item found by neither search leaves i at -1.
                    if ((i == -1) || (!AudioItem.areSame(servicePlaylist.getItem(i), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        i = -1;
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                String str2 = currentItem.uri;
                                i = newPlaylist.indexOfUri(str2);
                            }
                        }
                    }
                    // Only a valid index is applied; with no match the new list keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // Copies the service's playback state onto the new list, so savePlaybackState
                // writes the live state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service has no list yet; the list is then handed over
            // unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Shuffle is set on both the activity's list and the service's list, because after a reload
     * these can be separate objects. The mode is also saved as PLAYLIST_MODE. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * Repeat goes through the service's setRepeatMode and onto the activity's list, and is saved
     * as REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * The label is found on first use; in a layout without it, the call does nothing.
     */
    private void showCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) (findViewById(R.id.time_current)));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * -1 means the icon colour is taken from the toolbar theme's text colour; any other value is
     * used as given. Play, pause, stop, title and time all get the icon colour, while
     * toolbarTextColor is derived through the theme's tint.
     */
    private void applyToolbarTheme(int iconColor) {
        // If the theme attribute is missing (id 0), the icon colour keeps its previous value.
        if (iconColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else {
            toolbarIconColor = iconColor;
        }
        // The text colour starts as the icon colour and is tinted only when a toolbar theme
        // exists.
        toolbarTextColor = toolbarIconColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarIconColor);
        }
        // The buttons are looked up afresh here instead of read from the fields, so tinting also
        // works before onCreate stores them.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarIconColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarIconColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is the track index, and ringtoneType is a RingtoneManager type (1, 2 or 4). Every
     * failure path ends in a long toast. Only success starts SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String textMsg = "";
        // "mounted" is the ready state of Environment.getExternalStorageState(); in any other
        // state the message names the requested sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream is refused with a message naming the sound type.
                    if (!audioItem.type.isLiveStream()) {
                        // A ringtone needs a phone radio, while notification and alarm sounds do
                        // not; a device with no phone type gets unable_to_set_ringtone_on_wifi.
                        if (hasCellularNetwork() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            return;
                        }
                        textMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        textMsg = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)});
                    }
                } else {
                    textMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                textMsg = getString(R.string.error_no_playlist);
            }
            // Every refusal inside the mounted branch reaches this long toast, because success
            // returns early.
            Toast toast = Toast.makeText(this, textMsg, Toast.LENGTH_LONG);
            toast.show();
        } else {
            textMsg = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)});
            Toast toast = Toast.makeText(this, textMsg, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * checks still see the text.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the index on the local playlist, hands the list to the service, and starts playback
     * through an intent carrying TRACK_INDEX. It does nothing if the adapter has no item at
     * position or the service is not bound.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set before the adapter check, so it changes even when nothing ends up
            // playing.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's row decides whether the position is real; a position with no item starts
        // nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
            startService(intent);
            // refreshPlayerUi sets the title only while this field is null, so clearing it makes
            // the service's now-playing text appear for the new track.
            this.trackTitleView = null;
            // With no binding yet, the play intent doubles as the bind intent; the connection
            // callback then refreshes the UI in place of the else branch.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }

    }

    /**
     * Accepts only 1, 2 and 4, the RingtoneManager ringtone, notification and alarm types; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save the result as
     * Radio132111_playlist.json. A list that has only folder, modes and id is set in the manager's
     * static slot before the service is started.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132111_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Gives "Radio132111/radio_playlist_516165_504518_132111", the same folder as the
        // non-expandable list in onCreate and the asset fallback in onPrepareDialog.
        playlistBuilder.folder = ("Radio132111" + "/" + "radio_playlist_516165_504518" + "_" + "132111");
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // The id is the class name, which the isSameAs comparisons elsewhere can match against the
        // list the service holds.
        Radio132111_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132111_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132111_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132111_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132111_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132111_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // save.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown until the EXPANDED or expand-error broadcast arrives.
        startRefreshIndicator();
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then scrolls to the row stored
     * by savePlaybackState. With the service bound, any pending auto-play runs under the same rule
     * as the service connection: only when the service is stopped, or paused on some other list.
     */
    private void setUpTrackList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
            // The activity itself is passed three times, as context, item-click listener and
            // context-menu listener.
            if (currentAdapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio132111));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // These are the activity's own preferences, separate from getPlayerPreferences;
            // listIndex defaults to row 0.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((this.playlist != null) && (this.audioService != null)) {
                // A pending index is cleared whether or not it played, and playFirstTrack is
                // dropped with it.
                if (this.autoPlayTrackIndex >= 0) {
                    boolean bMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && (!bMatches))) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else {
                    // With no request pending, the method returns before playFirstTrack is
                    // touched.
                    if (!this.playFirstTrack) {
                        return;
                    }
                    boolean bMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && (!bMatches))) {
                        playTrack(0);
                    }
                }
                this.playFirstTrack = false;
            }
        }

    }

    /**
     * A fixed file name not tied to this class, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without it the mode comes from the playlist, then from the
     * service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            String sMode = sharedPreferences.getString("PLAYLIST_MODE", null);
            if (sMode != null) {
                // Throws IllegalArgumentException if the stored name is not a ShuffleMode
                // constant.
                mode = Playlist.ShuffleMode.valueOf(sMode);
            }
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves only while the layout manager exists: the scroll row, plus the playlist's state name
     * and current index when a list is loaded.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with a row taller than the screen, and is
            // stored as 0 so scrollToPosition gets a valid row.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Throws NullPointerException if the playlist has no playbackState set.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and its list isSameAs this one. Broadcast handling and
     * the prev/next routing depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean flag = false;
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
            flag = true;
        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean bCanWrite = false;
        if (Build.VERSION.SDK_INT >= 23) {
            bCanWrite = Settings.System.canWrite(this);
        } else {
            bCanWrite = true;
        }
        return bCanWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Without the item, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean flagNotReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            flagNotReady = false;
        } else {
            flagNotReady = true;
        }
        startProgressWhenReady = flagNotReady;
    }

    /**
     * Also drops a pending request, so a menu built later shows no spinner.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. It shows the position (0:00 when unknown or
     * when there is no track), restarts the updater during playback, and sets the play and pause
     * buttons.
     */
    private void refreshPlayerUi() {
        if ((this.audioService != null) && (isPlayingPlaylist())) {
            // Without a track there is no title to show, and the time reads 0:00.
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    showTrackTitle(this.audioService.getNowPlayingText());
                }
                int tempPos = this.audioService.getPosition();
                if (tempPos != -1) {
                    showCurrentTime(TimeFormatter.format(tempPos));
                } else {
                    showCurrentTime("0:00");
                }
                if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
                    // Removing first leaves a single pending updater, so repeated calls do not
                    // stack up extra one-second loops.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                showCurrentTime("0:00");
            }
            // The buttons are set even when the service has no track, so after stop the play
            // button comes back.
            boolean bIsPlaying = this.audioService.isPlaying();
            updatePlayPauseButtons(bIsPlaying);
        }

    }

    /**
     * The list travels through the manager's static slot; the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132111.PlaylistManager.action.SAVE", null, this, Radio132111_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132111_playlist.json");
        // Whatever playlist holds at this moment is written, null included.
        Radio132111_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which checks that the
     * row exists.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids name the action and item ids carry the row position, which onContextItemSelected
     * reads back. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone (1) also needs a phone radio; notification (2), alarm (3) and share (4)
            // depend only on their switches.
            if ((ringtoneAllowed) && (hasCellularNetwork())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Passed in analytics calls; getActivityTypeForAnalytics gives the fixed "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        ParentChecker parentChecker1 = parentChecker;
        return parentChecker1.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. With the grant, the saved action is run
     * again and may still ask for storage permission; without it, the pending request is dropped.
     * All codes are also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean bCanWrite = canWriteSettings();
            if (bCanWrite) {
                int permRequestCode = permissionRequestCode;
                // Both values must still be pending; a cancel on the rationale dialog has already
                // reset them.
                if ((permRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneOrRequestPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause and stop are forwarded to the service. Prev and next go to the service only while it
     * plays this list; otherwise they move the list's own index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this list to the service and starts its current index, or 0 when
                    // there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // For example, a current index of 2 starts the third track.
                        intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // A list not playing in the service still moves its highlighted index, so the
                    // next play starts from there.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // MANUAL is the reason given for a user-driven advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                // Toggles from the saved mode rather than the list's field; any mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleModeState = getShuffleMode();
                    if (shuffleModeState == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no list the
                // cycle starts from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatModeState = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatModeState) {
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
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action: 1 to 3 set a sound, 4 shares, 6
     * shows info, and 11 to 19 control playback and the cache. Unknown groups, and a position of
     * -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean bConsumed = true;
        int position = menuItem.getItemId();
        Intent playIntent = null;
        String sUrl;

        // -1 marks an item that carries no row, such as one the superclass added.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // System-settings write access is checked first; storage permission is
                        // checked afterwards inside setRingtoneOrRequestPermission.
                        boolean bCanWrite = canWriteSettings();
                        if (bCanWrite) {
                            setRingtoneOrRequestPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        boolean bCanWrite = canWriteSettings();
                        if (bCanWrite) {
                            setRingtoneOrRequestPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        boolean bCanWrite = canWriteSettings();
                        if (bCanWrite) {
                            setRingtoneOrRequestPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's text as plain text; a row with no title and no URL shares
                    // listening_to with the app name.
                    if (shareContextAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                sUrl = buildNowPlayingText(audioItem);
                                // An item with neither title nor URL gives "", which is replaced
                                // by the app-name text.
                                if (sUrl.length() == 0) {
                                    sUrl = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, defaultStationResId)});
                                }
                                playIntent = new Intent("android.intent.action.SEND");
                                playIntent.setType("text/plain");
                                playIntent.putExtra("android.intent.extra.TEXT", sUrl);
                            } else {
                                sUrl = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, sUrl, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            sUrl = getString(R.string.error_no_playlist);
                            Toast.makeText(this, sUrl, Toast.LENGTH_LONG).show();
                        }
                        if (playIntent != null) {
                            startActivity(playIntent);
                        }
                    }
                    break;
                // Keeps the item and opens progress dialog 3; onPrepareDialog(3) then starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Stop is sent only for the row that is current in the list the service plays.
                case 17:
                    if ((this.audioService != null) && (this.playlist != null) && ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                // Resets the row's saved progress to 0. For the row now playing, the service is
                // reset as well; the list redraws when either happened.
                case 18:
                    boolean bIsCurrentPlaylist = false;
                    if ((this.audioService != null) && (this.playlist != null)) {
                        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                            bIsCurrentPlaylist = true;
                        } else {
                            bIsCurrentPlaylist = false;
                        }
                        if (bIsCurrentPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            bIsCurrentPlaylist = true;
                        }
                        if (bIsCurrentPlaylist) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only for the current row of the list the service plays.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null) && ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(playIntent);
                        bConsumed = true;
                    }
                    break;
                // Download followed by playback. A PendingIntent for AudioService's PLAY action
                // carries the row index, the playlist id, the manager prefix, the title, and a
                // nested PendingIntent that reloads the saved playlist file. It goes to the cache
                // together with the download request.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            bConsumed = true;
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so one does not match and reuse another with an equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132111_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio132111_PlaylistManager.createLoadIntent(this, "Radio132111_playlist.json");
                            // The reload intent needs its own PendingIntent so that playback can
                            // restore this list by file name.
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntentPI = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            // When bound, the cache service takes the request directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (playIntentPI != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, playIntentPI);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", playIntentPI);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                                bConsumed = true;
                            }
                        }
                    }
                    break;
                // Plain download with no playback afterwards, for downloadable tracks that are not
                // live streams.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            bConsumed = true;
                            sUrl = audioItem.uri;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(sUrl);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", sUrl);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound cache service; it has no intent fallback.
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            bConsumed = true;
                            sUrl = audioItem.uri;
                            this.audioCacheService.cancelDownload(sUrl);
                        }
                    }
                    break;
                // Deletes the cached copy, through a DELETE intent when the cache service is not
                // bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            bConsumed = true;
                            sUrl = audioItem.uri;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(sUrl);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", sUrl);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Returns at once, so bConsumed is not used for unknown groups.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            bConsumed = super.onContextItemSelected(menuItem);
        }
        return bConsumed;
    }

    /**
     * Sets up the controls and the list, restores the dialog and spinner state from the bundle,
     * then gets the playlist. While the manager is busy it waits for its broadcast; an expandable
     * list is loaded from the saved file; any other list is built from the resource arrays at
     * once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132111_activity_title);
        // The controls layout goes into the music_controls stub. If inflation yields nothing, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the calls below dereference it without a null
        // check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Keeps a value already set before this point.
        if (this.defaultStationResId == -1) {
            this.defaultStationResId = AppInfo.getAppNameResId(this);
        }
        // Becomes true when a track info lookup was saved in the bundle.
        boolean bIsPlaying = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastCheckedUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                bIsPlaying = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title before the service connects, so the label does not flash empty.
            if (this.statusText != null) {
                showTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        boolean flagNotificationStart = false;
        if (startIntent != null) {
            // AutoPlayTrack is used only on a fresh start, so rotating the screen does not start
            // playback again.
            autoPlayTrackIndex = bundle == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            flagNotificationStart = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start plays the first track once both the list and the service are ready, unless
        // the start came from a notification.
        playFirstTrack = (bundle == null) && (!flagNotificationStart);
        // If the manager is already loading or expanding, no new request is made and its broadcast
        // will deliver the list.
        boolean isLoading = Radio132111_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            // Decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio132111_track_types, R.array.Radio132111_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored info dialog or lookup gets 0 as the maximum age; otherwise 86400000
                // ms (24 × 60 × 60 × 1000, one day) is passed.
                long l = ((this.showingTrackInfo) || (bIsPlaying)) ? 0L : 86400000L;
                loadPlaylist(l);
            } else {
                // A list that needs no expanding is built synchronously, so the adapter is ready
                // without any broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = ("Radio132111" + "/" + "radio_playlist_516165_504518" + "_" + "132111");
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio132111_track_files, R.array.Radio132111_track_titles, R.array.Radio132111_track_descriptions, R.array.Radio132111_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                setUpTrackList();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation they came from the
            // bundle.
            if (bundle == null) {
                boolean flagExpandable = Playlist.isExpandable(this, R.array.Radio132111_track_types, R.array.Radio132111_track_files);
                this.playlistExpandable = flagExpandable;
                this.needRefreshAction = flagExpandable;
            }
            // The spinner is shown only for an expand in progress, not for a plain load.
            boolean isExpand = Radio132111_PlaylistManager.isExpanding(this);
            if (isExpand) {
                startRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the icon colour from the toolbar theme until onToolbarSwatchReady gives a
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the info view, filled in onPrepareDialog; OK or cancel clears showingTrackInfo.
     * Dialog 3 is the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3 so the next request builds a
                // fresh one; with no task running, nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                newDialog = progressDialog;
                break;
            default:
                newDialog = super.onCreateDialog(id);
                break;
        }
        return newDialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set, and a spinner requested earlier starts now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action with a black share icon.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept for expandable lists, the only lists the manager can rebuild.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference. Unbinding happens in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a list; otherwise they pass to the superclass.
     * Shuffle items set the mode and also pass to the superclass. Stop forwards to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bConsumed = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                bConsumed = true;
                break;
            // Saves the scroll row before the list is rebuilt, so setUpTrackList can scroll back
            // to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu show no toast, unlike the repeat indicator button.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    bConsumed = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    bConsumed = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    bConsumed = super.onOptionsItemSelected(item);
                }
                break;
            // Uses the service's now-playing text and shareable URI while the service has a track,
            // otherwise the list's current item; with neither, the app name is shared.
            case R.id.share:
                String sNowPlaying = "";
                String sTrackTitle;
                // The no_track text is not shared; for example, a title "X" with a shareable URI
                // gives listening_to("X") + " " + URI.
                if ((audioService != null) && (audioService.hasTrack())) {
                    sTrackTitle = audioService.getNowPlayingText();
                    if ((sTrackTitle != null) && (sTrackTitle.length() > 0)) {
                        if (!sTrackTitle.equals(getString(R.string.no_track))) {
                            sNowPlaying = getString(R.string.listening_to, new Object[]{sTrackTitle});
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is appended even when there is no title text, in which case it is
                    // shared alone.
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (sNowPlaying.length() > 0) {
                            sNowPlaying = sNowPlaying + " ";
                        }
                        sNowPlaying = sNowPlaying + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With the service idle, the list's current item is described through
                    // buildNowPlayingText.
                    sNowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text at this point gets the app-name fallback.
                if (sNowPlaying.length() == 0) {
                    sNowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, defaultStationResId)});
                }
                Intent extra = new Intent("android.intent.action.SEND");
                extra.setType("text/plain");
                extra.putExtra("android.intent.extra.TEXT", sNowPlaying);
                startActivity(extra);
                break;
            // The menu shuffle items pass no message, so they show no toast.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                bConsumed = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                bConsumed = super.onOptionsItemSelected(item);
                break;
            // The stop menu item forwards a stop the same way as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                bConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return bConsumed;
    }

    /**
     * The scroll row and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section shows only when its text is non-empty, and the heading, rule line
     * and text are hidden together; an empty title shows track_has_no_title. Dialog 3 starts the
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView = null;
        switch (id) {
            case 2:
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String str;
                        // A null or empty title falls back to track_has_no_title.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            str = this.trackInfoTitle;
                        } else {
                            str = getString(R.string.track_has_no_title);
                        }
                        textView.setText(str);
                    }
                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections below all follow
                    // this same show-or-hide pattern.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text is laid out. The
                                // saved offset is restored only when a description is shown.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A recreated activity reaches this point with trackInfoItem restored from the
                // bundle, so the lookup restarts. With no item, the progress dialog is removed
                // and an error toast is shown.
                if (this.trackInfoItem != null) {
                    final AudioItem audioItem = this.trackInfoItem;
                    // Streams are asked for server status; files are read for their tags.
                    if (audioItem.type.isLiveStream()) {
                        // A stream URL recorded as failed, or a null URL, opens the dialog with no
                        // server details instead of asking again.
                        if (isNewTrackInfoUrl(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            StreamInfoTask.DownloadListener context = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfoDialog(audioItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A server that failed (-1) or sent no status page (-3) is
                                    // not asked again.
                                    if ((code == -1) || (code == -3)) {
                                        lastCheckedUrl = url;
                                    }
                                }
                            };
                            // Kept in trackInfoTask, so cancelling dialog 3 or onDestroy can
                            // cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(context);
                            this.trackInfoTask = streamInfoTask;
                            String[] params = new String[1];
                            params[0] = audioItem.uri;
                            streamInfoTask.execute(params);
                        } else {
                            // Goes through the same dialog path as a successful lookup, with only
                            // the title and description shown.
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = audioItem;
                        // Fills the track info dialog with the tags read from the file
                        ShowTrackInfoCallback context = new ShowTrackInfoCallback(this, audioItem);
                        // Files bundled as assets are opened from the APK; any other URI is
                        // fetched remotely.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(context);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String url = audioItem.uri;
                                // The path is folder + "/" + uri, for example
                                // "Radio132111/radio_playlist_516165_504518_132111/" + uri; an
                                // empty folder leaves the uri alone.
                                String folder = (this.playlist != null) ? this.playlist.folder : ("Radio132111" + "/" + "radio_playlist_516165_504518" + "_" + "132111");
                                if ((folder != null) && (!"".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                assetInfoTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewTrackInfoUrl(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read through RemoteInfoTask with the item's URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(context);
                            this.trackInfoTask = remoteInfoTask;
                            String[] params = new String[1];
                            params[0] = audioItem.uri;
                            remoteInfoTask.execute(params);
                        }
                    }
                } else if (handler != null) {
                    // Dialog 3 was requested with no item, so the error runnable runs on the main
                    // thread.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu actions from setRingtoneOrRequestPermission and map to
     * the ringtone, notification and alarm types. A denied or empty result starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bHasPermission = false;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bHasPermission = true;
                    }
                }
                if (bHasPermission) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bHasPermission = true;
                    }
                }
                if (bHasPermission) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bHasPermission = true;
                    }
                }
                if (bHasPermission) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including those passed to the superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, the manager's last status decides the refresh: after an expand the
     * list is expanded again, and after a save the file is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132111_PlaylistManager.readStatus(this);
            // Other statuses leave the current list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the lookup item and the spinner and refresh flags. onCreate reads
     * them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 shows; otherwise the key is not written
        // and onCreate gets 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is already bound or binding, and registers
     * each of the three receivers once, with a null field meaning not registered. onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start, so a preference change applies after returning to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag blocks a second bindService while the first connection is still
        // pending.
        if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts stay in-process; the DEFAULT category matches the one the filter adds.
        if (this.audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, actionFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, actionFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.fenvetor.virginia.Radio132111.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, actionFilter);
            }
        }
        // Updates the controls from a service that is already bound; a new binding updates them in
        // the connection callback instead.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already writing it, cancels the cache pass,
     * unbinds, unregisters the receivers and stops the UI timers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so two writes of the same file do not
        // overlap.
        if ((this.playlistExpandable) && (!Radio132111_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }
        // cancel(true) also interrupts the background thread; a cancelled pass does not redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A pending bind is also unbound, because bindService has already been called.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        this.blinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Cleared views are found again by findViewById, in showTrackTitle and in the Stopped
        // branch of the receiver.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops any spinner and drops its pending request, so onCreateOptionsMenu does not restart
        // it.
        stopRefreshIndicator();
    }

    /**
     * A background of -1 leaves the bar colour unchanged. The text colour still goes to
     * applyToolbarTheme, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicVG = (LinearLayout) findViewById(R.id.music_controls);
            if (musicVG != null) {
                musicVG.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, the layout containing the ids that onCreate looks up, including the
     * recycler, the controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
