/*
 * Shows a list of radio streams and tracks with playback controls, hands that list to a bound
 * audio service and mirrors the service's state back into the screen. onStart binds the service
 * and registers three local broadcast receivers; onStop unbinds and unregisters them, and also
 * saves the list when it is expandable. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service that answers with
 * broadcasts handled by PlaylistManagerReceiver. Commands reach the service as start intents. The
 * shared playlist field and isCurrentPlaylistActive decide whether the controls reflect this
 * screen's list. Context menu entries set a track as a sound, share it, manage its cached
 * download, or open a track info dialog filled by background lookup tasks.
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

import com.fenvetor.virginia.AudioService.PlaybackState;
import com.fenvetor.virginia.CacheItem.CacheState;
import com.fenvetor.virginia.Playlist.RepeatMode;
import com.fenvetor.virginia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and also the item click and
 * context menu listener for the playlist adapter. refreshPlaylistView passes it to the adapter in
 * those roles. Menu item ids carry the track index, and group ids carry the action.
 */
public class Radio132133 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable is its
     * only use in this class.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from the palette swatch in onToolbarSwatchReady and then used as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle and re-applied in onCreate. The Stopped and now-playing handlers compare
     * it against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in the connection callback and cleared in onDestroy. It is null until binding completes,
     * so nearly every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, download and delete actions fall back to start intents sent to
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears this task, so a sync never outlives the visible period that
     * started it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog reads it to fill the rows, and
     * onSaveInstanceState reads it to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved across configuration changes and
     * re-applied after the dialog lays out; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These track info fields fill dialog 2; a null or empty value hides that field's heading,
     * divider and text. They are written by showTrackInfo or the lookup callbacks, and saved and
     * restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up. A non-null value means a lookup is pending. It is saved
     * in the bundle so that onCreate knows to skip the long playlist cache age after a restore.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption and clear it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL compared by differsFromLastBadHtml: a live stream whose URL equals it shows empty stream
     * info without starting a network lookup. It is volatile, so a read on any thread sees the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between the manager path and the direct resource build in onCreate. It also gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once an
     * autoplay attempt has been made, whether or not playback actually started.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause. It is not
     * otherwise read here.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and null again when the refresh item is removed. In that
     * state startRefreshAnimation only records the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is set only for expandable playlists and
     * survives configuration changes through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be open. Both dialog buttons clear it, and it is
     * saved so the scroll offset is captured on rotation.
     */
    boolean showingTrackInfo;
    /**
     * Shared with the service. When the connection finds the same list already loaded there, this
     * field is replaced by the service's instance, so both work on one object.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * The start value marks the colour as unset. onCreate replaces it only while it still holds
     * that value. The result is passed to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Holds the context menu group (1, 2 or 3) across permission dialogs and the settings screen,
     * so the choice can resume when the user comes back.
     */
    private int pendingRequestCode = -1; // -1 = none pending
    /**
     * Holds the playlist index of the track chosen from the context menu. setTrackAsSound takes it
     * as its first argument once permission is granted.
     */
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and re-texted, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text. applyThemeColors sets it from the toolbar theme or from
     * the swatch accent.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Copied from controlColor and then, when a toolbar theme exists, replaced by the theme's tint
     * of it.
     */
    private int themedColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set before bindService and serviceBound is set in the callback. onStop
     * unbinds when either is true, then clears both, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries that are added and the handling of those
     * entries. As initialised, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the next blink tick. It flips on every tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper. Lookup
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so a
     * restore does not replay it. -1 means none. It takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds. It adopts or supplies the playlist and then performs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio132133.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio132133.this.serviceBound = true;
            // Brings the title, time and play/pause buttons up to date before the playlist is
            // compared, so the screen reflects the service at once.
            Radio132133.this.refreshPlaybackState();

            // A service already paused on this list starts the blinking time display, just as a
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service has no list or an empty one, it gets this screen's list without
            // starting playback. If it already plays an equivalent list, this screen adopts the
            // service's instance and points the adapter at it, so both show the same cursor and
            // state.
            if (playlist != null && audioService != null) {
                Playlist track = audioService.getPlaylist();
                if (track == null || track.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(track)) {
                    playlist = track;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(track);
                    }
                }

                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on a different list. Example: paused on this same list gives
                // false, so a returning user's paused track is left alone; playing on any list
                // also gives false.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track index wins over the generic start-from-0 request. Both flags
                // are cleared either way, so autoplay is tried at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, and null
            // checks elsewhere do not catch a dropped connection.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. The cache file is switched first and this screen's cache
     * file is loaded afterwards, only if it exists, so the entries land in the selected cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio132133.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio132133.this.cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the current time view, which makes a paused position blink. Because a tick
     * can leave the view invisible, every place that stops the timer also sets the view back to
     * VISIBLE.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Reads the service position, writes it to the seek bar and time text, and reposts itself
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Radio132133.this.audioService != null) {
                if (Radio132133.this.seekBar != null) {
                    int seekPosition = Radio132133.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio132133.this.seekBar.setProgress(seekPosition);
                        Radio132133.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio132133.this.seekBar.setProgress(seekPosition);
                        Radio132133.this.setCurrentTimeText("0:00");
                    }
                    if (Radio132133.this.audioService.isPlaying()) {
                        // The repost uses whichever view exists. refreshPlaybackState removes
                        // pending callbacks from the time view before posting, so at most one loop
                        // runs from there.
                        Radio132133.this.seekBar.postDelayed(Radio132133.this.progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = Radio132133.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio132133.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio132133.this.setCurrentTimeText("0:00");
                    }
                    if (Radio132133.this.audioService.isPlaying()) {
                        Radio132133.this.currentTimeView.postDelayed(Radio132133.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist and, when the service is bound, with playback. It
     * runs in the background and returns whether any entry changed, so onPostExecute redraws the
     * list once instead of per entry. Every field is read through outer, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio132133 outer;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed;

            // With no playlist or no cache service nothing is touched and false is returned, so
            // the list is not redrawn.
            if (outer.playlist != null && outer.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (outer.audioService != null) {
                    boolean playlistActive = outer.playlist.isSameAs(outer.audioService.getPlaylist());
                    // When another list is active, items are compared with AudioItem.empty().
                    // itemIsCurrent only matters together with playlistActive, so no row takes
                    // playback state from a foreign list.
                    AudioItem currentItem = playlistActive ? outer.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = outer.playlist.size();
                    changed = false;

                    // The loop stops as soon as the task is cancelled. The result then covers only
                    // the changes made so far.
                    for (int itemNum = 0; itemNum < itemCount && !isCancelled(); itemNum++) {
                        AudioItem playlistItem = outer.playlist.getItem(itemNum);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean itemIsCurrent = playlistItem.matches(currentItem);
                            if (outer.cacheService.isInCache(url)) {
                                CacheItem cacheItem = outer.cacheService.getCacheItem(url);
                                // A pinned entry loses its pin when caching is off or its file has
                                // no name or is missing on disk. Example: caching disabled means
                                // every pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || outer.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(outer.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        outer.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && outer.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(outer.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        outer.cacheService.setFlag(url, true);
                                    } else {
                                        outer.cacheService.setState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued entry starts downloading unless
                                // it is a live stream or not downloadable. Otherwise, an entry
                                // left in PLAYING or STREAMING that is not the service's current
                                // item on this list is marked STOPPED.
                                if (autoQueue && cacheState == CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        outer.cacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistActive || !itemIsCurrent)) {
                                    outer.cacheService.setState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row as the steps above set it. This runs even for URLs not yet
                            // in the cache.
                            if (playlistActive && itemIsCurrent) {
                                if (outer.audioService.isPlaying()) {
                                    if (outer.audioService.isStreaming()) {
                                        outer.cacheService.setState(url, CacheState.STREAMING);
                                    } else {
                                        outer.cacheService.setState(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (outer.audioService.isPaused()) {
                                    outer.cacheService.setState(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the pinned and downloaded checks run, because
                    // there is no current item to compare.
                    int itemCount = outer.playlist.size();
                    changed = false;

                    for (int itemNum = 0; itemNum < itemCount && !isCancelled(); itemNum++) {
                        AudioItem playlistItem = outer.playlist.getItem(itemNum);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (outer.cacheService.isInCache(url)) {
                                CacheItem cacheItem = outer.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || outer.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(outer.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        outer.cacheService.setFlag(url, false);
                                    } else {
                                        // A pinned entry whose file still exists skips the changed
                                        // flag and moves on to the next item.
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && outer.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(outer.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        outer.cacheService.setFlag(url, true);
                                    } else {
                                        outer.cacheService.setState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (outer.playlist != null) {
                changed = false;
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // The redraw is skipped if the task was cancelled, nothing changed, or the view is
            // gone.
            if (!isCancelled() && bool.booleanValue() && outer.recyclerView != null) {
                RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls. Every broadcast is ignored while the
     * service holds a different list, so this screen never shows another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio132133.this.isCurrentPlaylistActive()) {
                if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                    intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

                    switch (PlaybackState.valueOf(stateName)) {
                        // Stopped: the bar and time go back to zero, play is shown, blinking ends
                        // with the time left visible, and the title is blanked unless it already
                        // reads no_track.
                        case Stopped:
                            if (Radio132133.this.seekBar == null) {
                                Radio132133.this.seekBar = (SeekBar) Radio132133.this.findViewById(R.id.seekbar);
                            }
                            if (Radio132133.this.seekBar != null) {
                                Radio132133.this.seekBar.setProgress(0);
                            }
                            Radio132133.this.setCurrentTimeText("0:00");
                            Radio132133.this.updatePlayPauseVisibility(false);
                            if (Radio132133.this.blinkTask != null && Radio132133.this.currentTimeView != null) {
                                Radio132133.this.blinkTask.stop();
                                Radio132133.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio132133.this.statusText != null && !Radio132133.this.statusText.equals(Radio132133.this.getString(R.string.no_track))) {
                                Radio132133.this.setTrackTitle("");
                            }
                            break;
                        // Preparing: the title comes from the service and pause is shown straight
                        // away. The position is reset to 0:00 for the new item.
                        case Preparing:
                            if (Radio132133.this.audioService != null) {
                                Radio132133.this.setTrackTitle(Radio132133.this.audioService.getNowPlayingText());
                            }
                            Radio132133.this.updatePlayPauseVisibility(true);
                            if (Radio132133.this.blinkTask != null && Radio132133.this.currentTimeView != null) {
                                Radio132133.this.blinkTask.stop();
                                Radio132133.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio132133.this.seekBar != null) {
                                Radio132133.this.seekBar.setProgress(0);
                            }
                            Radio132133.this.setCurrentTimeText("0:00");
                            break;
                        // Paused: play is shown and the time display starts blinking.
                        case Paused:
                            Radio132133.this.updatePlayPauseVisibility(false);
                            if (Radio132133.this.blinkTask != null) {
                                Radio132133.this.blinkTask.start();
                            }
                            break;
                        // Playing: refreshPlaybackState restarts the once-a-second progress loop
                        // before the buttons switch to pause.
                        case Playing:
                            Radio132133.this.refreshPlaybackState();
                            Radio132133.this.updatePlayPauseVisibility(true);
                            if (Radio132133.this.blinkTask != null && Radio132133.this.currentTimeView != null) {
                                Radio132133.this.blinkTask.stop();
                                Radio132133.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the whole list is redrawn so each row's state
                    // indicator follows the service.
                    RecyclerView.Adapter adapter = Radio132133.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio132133.this.seekBar != null) {
                        int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                        Radio132133.this.seekBar.setProgress(position);
                        Radio132133.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                        Radio132133.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio132133.this.getString(R.string.no_track);
                    } else if (Radio132133.this.audioService != null && Radio132133.this.audioService.getState() == PlaybackState.Stopped && Radio132133.this.statusText != null && !Radio132133.this.statusText.equals(Radio132133.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio132133.this.setTrackTitle(nowPlayingText);
                } else if (!"com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio132133.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from the playlist manager service: a loaded or expanded list replaces the
     * current one and is handed to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sync is decided before the playlist field is replaced. It is true when the service
            // has no list or holds one equivalent to the old list, and only then is the service
            // pointed at the new list below.
            boolean originalInSync = false;
            if ("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    originalInSync = true;
                }
                // Repeat is always reset to OFF on a freshly loaded list, while shuffle comes from
                // preferences, then the old list, then the service.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the result in a static slot. Reading it here assumes no other
                // load has replaced it since the broadcast was sent.
                Playlist loadedPlaylist = Radio132133_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service first gets the new list with its cursor
                    // carried over, then the view redraws, then the list is written back through
                    // the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (originalInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == PlaybackState.Paused && blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    originalInSync = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio132133_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (originalInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            String action = intent.getAction();
            if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array, for the base activity's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132133_activity_title);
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
        // Delegates to the static checker with this activity and the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * outcome rests on canWriteSettings rather than the result code. When granted, the remembered
     * menu choice resumes; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();

            // Play hands this screen's list to the service and asks for its current index, which
            // is 0 when there is no list. That takes the service over from whatever list it held.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index set by
     * onCreateItemContextMenu. An item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        int contextOptionId = menuItem.getItemId();
        if (contextOptionId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, a notification sound or an alarm. Writing system
                // settings comes first: with permission the storage check follows, and without it
                // the settings screen is offered. A disabled flag breaks out of the switch and
                // still returns true.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, contextOptionId);
                        } else {
                            requestWriteSettingsPermission(1, contextOptionId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, contextOptionId);
                        } else {
                            requestWriteSettingsPermission(2, contextOptionId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, contextOptionId);
                        } else {
                            requestWriteSettingsPermission(3, contextOptionId);
                        }
                        return true;
                    }
                    break;
                // Share builds its text from the chosen row. When that text is empty, which
                // happens only if the item has no title and no URL, it names the app instead. A
                // missing item or list shows a toast and starts no chooser.
                case 4:
                    if (shareAllowed) {
                        shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(contextOptionId);
                            if (audioItem != null) {
                                String itemForSharing = describeNowPlaying(audioItem);
                                if (itemForSharing.length() == 0) {
                                    itemForSharing = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", itemForSharing);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                // Download-then-play: a PendingIntent for the service's PLAY action carries the
                // track index, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the playlist file. The cache service can fire it once the download ends.
                // Separate RequestCodes.next() values keep the two PendingIntents from being
                // matched as one.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextOptionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY" , null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", contextOptionId);
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE" , 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID" , currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX" , Radio132133_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.TITLE" , title);
                            }
                            Intent loadIntent = Radio132133_PlaylistManager.createLoadIntent(this, "Radio132133_playlist.json");
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT" , PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playbackIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // start intent carries the same autoplay PendingIntent. Live
                                // streams and non-downloadable items do nothing but still consume
                                // the menu selection.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri , false, true, playbackIntent);
                                } else {
                                    shareIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD" , null, this.getApplicationContext(), AudioCacheService.class);
                                    shareIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI" , audioItem.uri);
                                    shareIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY" , true);
                                    shareIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT" , playbackIntent);
                                    startService(shareIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Download only: the same two routes as above, but with autoplay off and no
                // playback intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextOptionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD" , null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI" , audioItem.uri);
                                shareIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY" , false);
                                this.startService(shareIntent);
                            }
                            return true;
                        }
                    }
                    return true;

                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(contextOptionId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both play entries jump to the chosen index, as a tap on the row does.
                case 14:
                case 15:
                    this.playTrackAt(contextOptionId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the chosen row is the service's current item on
                // this same list. Otherwise the selection is consumed silently.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistEnabled = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean itemEnabled = playlistEnabled && this.playlist.isCurrentIndex(contextOptionId);
                        if (playlistEnabled && itemEnabled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(playIntent);
                            return true;
                        }
                    }
                    return true;

                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistEnabled = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean itemEnabled = playlistEnabled && this.playlist.isCurrentIndex(contextOptionId);
                        if (playlistEnabled && itemEnabled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(playIntent);
                            return true;
                        }
                    }
                    return true;

                // Restart from the beginning: the current item also resets the player. Any item
                // with a bound cache service gets its saved progress set to 0, and the rows redraw
                // when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateView;
                        boolean playlistEnabled = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean itemEnabled = playlistEnabled && this.playlist.isCurrentIndex(contextOptionId);
                        if (playlistEnabled && itemEnabled) {
                            updateView = true;
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.reset();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(contextOptionId), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(contextOptionId), 0);
                            updateView = true;
                        } else {
                            updateView = false;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    return true;

                // Deletes the cached copy either directly or through a DELETE start intent to the
                // cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextOptionId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.uri);
                            } else {
                                shareIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI" , audioItem.uri);
                                this.startService(shareIntent);
                            }
                            return true;
                        }
                    }
                    return true;

                // Track info stores the item and opens the progress dialog. onPrepareDialog for
                // dialog 3 then starts the matching lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextOptionId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio132133_activity_title);
        // The controls layout is inflated into the stub. An inflated id of -1 lets the inflated
        // view keep the id from its own layout, and a failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, and each one gets this activity as
        // its listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // A fixed-size list with a vertical linear layout manager. refreshPlaylistView later uses
        // the manager to restore the scroll position.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == 0xFFFFFFFF) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        boolean showLoadProgress = false;
        // A restore brings back the dialog state and title. A non-null pending item means a lookup
        // was running, which changes the cache age used for loading below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showLoadProgress = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay index is read only on a fresh start, so rotating the screen does not
            // replay the chosen track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState == null && !fromNotification) {
            this.autoPlayOnStart = true;
        }
        // When the manager is not already expanding, expandability is decided from the resource
        // arrays. An expandable list is loaded from its saved file, with a max age of 86400000 ms
        // (one day), or 0 while a track info dialog is being restored. Otherwise the list is built
        // directly from the arrays.
        if (!Radio132133_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio132133_track_types, R.array.Radio132133_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showLoadProgress ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132133/radio_playlist_516165_504518_132133";
                // Files, titles, descriptions and types come from four parallel resource arrays,
                // and the folder set above prefixes asset paths.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio132133_track_files, R.array.Radio132133_track_titles, R.array.Radio132133_track_descriptions, R.array.Radio132133_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // During an expansion already in progress, restored flags are kept. Only a fresh start
            // recomputes them, and a running load shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio132133_track_types, R.array.Radio132133_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio132133_PlaylistManager.isLoading(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream, which AudioManager numbers 3.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display windowDisplay = windowManager.getDefaultDisplay();
        if (windowDisplay != null) {
            this.displayRotation = windowDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the control colour from the toolbar theme instead of an
        // accent.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info and dialog 3 is the lookup progress. Both OK and cancel on
        // dialog 2 clear showingTrackInfo so it is not treated as open afterwards.
        switch (dialogId) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View detailsLayout = layoutInflater.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = detailsLayout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                Radio132133.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio132133.this.showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the managed dialog, so a later request builds it anew. Nothing happens when no
                // loader is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio132133.this.trackInfoLoader != null) {
                            Radio132133.this.trackInfoLoader.cancel(true);
                            Radio132133.this.trackInfoLoader = null;
                            Radio132133.this.trackInfoItem = null;
                            Radio132133.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Share is forced to show as an action with its icon. Refresh stays only for expandable lists,
     * and a spinner requested earlier starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem specializedMenuItem = menu.findItem(R.id.share);
            if (specializedMenuItem != null) {
                specializedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                specializedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                specializedMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled before the service reference is dropped, so no result arrives at
        // a finished screen's dialogs.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the base class; the shuffle entries set handled to false, so
        // the base class also sees them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position and player state are stored before the list is rebuilt from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // With a service track, the text is listening_to around the service's now-playing
            // text, followed by a space and the URL when that is shareable. Example: "Song" with a
            // shareable item gives the listening_to text for "Song", then " " and the URL.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{serviceText});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + "" + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int itemIndex = playlist.getCurrentIndex();
                    if (itemIndex != -1) {
                        nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row, the playback state and the current index are stored each time the
        // screen is paused.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each of artist, album, year, stream info and description hides its heading, divider and
        // text when empty, so absent fields leave no blank rows. Title falls back to
        // track_has_no_title.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : this.getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackArtist);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackAlbum);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackYear);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackShoutcast);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackDescription);
                        detailTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out the description text.
                        final ScrollView scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView1 != null) {
                            scrollView1.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView1.scrollTo(0, Radio132133.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio132133ResultListener callback = new Radio132133ResultListener(this, item);
                        StreamInfoTask streamInfoLoader = new StreamInfoTask(callback);
                        this.trackInfoLoader = streamInfoLoader;
                        streamInfoLoader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    Radio132133TrackInfoCallback callback = new Radio132133TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
                        this.trackInfoLoader = assetInfoLoader;
                        try {
                            String string = item.uri;
                            // Asset paths are the folder and URI joined with "/". Example: folder
                            // "F" and URI "a.mp3" open "F/a.mp3". An empty folder leaves the URI
                            // unchanged.
                            String folder = playlist != null ? playlist.folder
                                    : "Radio132133/radio_playlist_516165_504518_132133";
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + string;
                            }
                            assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(string)});
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoLoader = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio132133TrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteInfoLoader = new RemoteInfoTask(callback);
                        this.trackInfoLoader = remoteInfoLoader;
                        remoteInfoLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio132133ErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu group. Group 1 maps to sound type 1, group 2 to 2
        // and group 3 to 4, which is what getSoundTypeLabel accepts. The pending choice is cleared
        // whether the result was granted or denied.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setTrackAsSound(pendingSoundType, 1);
                            break;
                        case 2:
                            setTrackAsSound(pendingSoundType, 2);
                            break;
                        case 3:
                            setTrackAsSound(pendingSoundType, 4);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list: an expanded status rebuilds from resources, while a
        // saved status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132133_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is keeping the instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item and the dialog fields go into the bundle. The dialog's current
        // scroll offset is captured first, so onPrepareDialog can restore it after rotation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read so preference changes made elsewhere apply when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind passes a start action with the player type and flag 1,
        // Context.BIND_AUTO_CREATE, which creates the service if needed. The serviceBinding flag
        // stops a second bind before the callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START" , null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE" , 3);
            bindService(startIntent, audioServiceConnection, 1);
        }
        // Each receiver is created and registered only when absent. onStop unregisters it and sets
        // it to null, so registrations never stack.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132133.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // Updates the controls from any service already bound, since the connection callback may
        // not fire again.
        this.refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are written back unless the manager is already saving, so two saves do
        // not overlap.
        if (playlistExpandable) {
            if (!Radio132133_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(this.audioServiceConnection);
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
        // View references are dropped so later lookups find fresh views, for example after the
        // layout is rebuilt.
        trackTitleView = null;
        seekBar = null;
        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        blinkTask.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The spinner is stopped along with everything else; the pending request is forgotten too.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the controls bar background unchanged, but the accent is still
        // applied to the controls.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example "Song", "A", "",
     * "1999" gives "Song (A, 1999)", and title with only year gives "Song (1999)". With no title,
     * the URL alone is used. Shareable items get a space and their URL appended, and a non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String label2;
                    if (hasArtist) {
                        label2 = title + " (" + artist;
                        if (hasAlbum) {
                            label2 = label2 + ", " + album;
                        }
                        if (!hasYear) {
                            label = label2;
                        } else {
                            label = label2 + ", " + year;
                        }
                    } else {
                        label2 = title + " (";
                        if (hasAlbum) {
                            label2 = label2 + album;
                            if (hasYear) {
                                label2 = label2 + ", " + year;
                            }
                        } else if (hasYear) {
                            label2 = label2 + year;
                        }
                        label = label2;
                    }
                    label = label + ")";
                } else {
                    label = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (label.length() > 0) {
                        label = label + "" + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * i is the menu group and n is the track index; both are remembered for the permission round
     * trip. Without storage permission, a plain request is made, or a rationale dialog first. With
     * it, the group maps to sound type 1, 2 or 4 and the choice is cleared.
     */
    private void setSoundWithPermission(int i, int n) {
        this.pendingRequestCode = i;
        this.pendingSoundType = n;
        boolean permissionMissing = false;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            permissionMissing = true;
        }
        if (permissionMissing) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (!showRationale) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            } else {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    // -1 is the positive button and -2 the negative one in DialogInterface.
                    // Positive re-requests permission using the remembered group, and any other
                    // choice drops it.
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            case -2: {
                                Radio132133.this.pendingRequestCode = -1;
                                Radio132133.this.pendingSoundType = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio132133.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio132133.this.pendingRequestCode);
                                return;
                            }
                        }
                        Radio132133.this.pendingRequestCode = -1;
                        Radio132133.this.pendingSoundType = -1;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio132133.this.pendingRequestCode = -1;
                        Radio132133.this.pendingSoundType = -1;
                    }
                };
                this.showConfirmDialog(message, onClickListener, onCancelListener);
            }
        } else {
            int soundType;
            switch (i) {
                case 1: {
                    this.setTrackAsSound(n, 1);
                    break;
                }
                case 2: {
                    soundType = 2;
                    this.setTrackAsSound(n, soundType);
                    break;
                }
                case 3: {
                    soundType = 4;
                    this.setTrackAsSound(n, soundType);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * Asks the manager to load the saved list no older than the given age. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long millis) {
        Intent loadIntent = new Intent("com.fenvetor.virginia.Radio132133.PlaylistManager.action.LOAD" , null, this, Radio132133_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME" , "Radio132133_playlist.json");
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS" , millis);
        startService(loadIntent);
    }

    /**
     * Ends the lookup and, on the handler, swaps the progress dialog for the info dialog. The
     * title gains a blank line and the stream's song title when there is one. Example: title
     * "Station" and song "Tune" give "Station", two line breaks, then "Tune".
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackShoutcast;
                    Radio132133.this.removeDialog(3);
                    // Only a real stream result fills the stream section. A status other than 0
                    // reads as online, followed by the current, unique, peak and maximum listener
                    // counts and the bitrate, each on its own line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio132133.this.trackTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            Radio132133.this.trackTitle = audioItem.title;
                        }
                        trackShoutcast = Radio132133.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio132133.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + lineSeparator + Radio132133.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + lineSeparator + Radio132133.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + lineSeparator + Radio132133.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        Radio132133.this.trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    Radio132133 activity = Radio132133.this;
                    activity.trackShoutcast = trackShoutcast;
                    // Streams have no artist, album or year, so those rows are hidden. The scroll
                    // is reset so the new info opens at the top.
                    activity.trackArtist = "";
                    activity.trackAlbum = "";
                    activity.trackYear = "";
                    activity.trackDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    Radio132133.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result shows: no task runs and no item waits. */
    void clearTrackInfo() {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing else is to be done before the track info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * The shuffle mode is applied to both this list and the service's list, then stored under
     * PLAYLIST_MODE, which getShuffleMode reads back on later loads. commit writes synchronously
     * before the toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat goes to the service through its setter and to this list's field, and is stored under
     * REPEAT_MODE. Lists later loaded or expanded by the manager still start with OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands a freshly loaded playlist to the audio service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist track = audioService.getPlaylist();
            if (track != null) {
                Playlist.prepare();
                // Both callers assign the new list to the playlist field first, so this compares
                // the service's list with newPlaylist itself. A service playing an unrelated list
                // returns early and keeps it.
                if (!track.isEqualTo(playlist)) {
                    if (!track.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by URL. A result of -1 fails isValidIndex and leaves the new
                    // playlist's cursor as it was.
                    int trackIndex = track.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(track.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows show the right
                // indicator once the adapter redraws.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value it receives.
     * Cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while playing this screen's list, and play shows otherwise. Exactly one
        // of the two is visible when both views exist.
        boolean isPlaying = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    boolean differsFromLastBadHtml(String url) {
        // A null URL counts as not differing. Example: with lastBadHtml "u", "u" gives false and
        // "v" gives true.
        boolean differs = (url == null || url.equals(this.lastBadHtml)) ? false : true;
        return differs;
    }

    /**
     * Remembers the choice and offers the system write-settings screen for this package. Positive
     * opens it with request code 50, which onActivityResult handles; any other answer drops the
     * choice.
     */
    private void requestWriteSettingsPermission(int i, int n) {
        this.pendingRequestCode = i;
        this.pendingSoundType = n;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    default: {
                        Radio132133.this.pendingRequestCode = -1;
                        Radio132133.this.pendingSoundType = -1;
                        break;
                    }
                    case -2: {
                        Radio132133.this.pendingRequestCode = -1;
                        Radio132133.this.pendingSoundType = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        Radio132133.this.startActivityForResult(intent, 50);
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Radio132133.this.pendingRequestCode = -1;
                Radio132133.this.pendingSoundType = -1;
            }
        };
        this.showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Empty or null messages are ignored. The single toast is created once with empty text, then
     * re-texted and shown for each message.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    this.toast = toast;
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    private void applyThemeColors(int i) {
        // -1 takes the control colour from the toolbar theme's text colour when a theme exists.
        // Any other value is used as the colour directly. Play, pause, stop, the title and the
        // time all get it.
        if (i == -1) {
            int n = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (n != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, n));
                this.controlColor = primaryColor;
            }
        } else {
            this.controlColor = i;
        }
        this.themedColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.controlColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a list, a valid index, not a live stream, and
     * telephony for ringtones (type 1). Only then is SetRingtoneService started with the item, its
     * folder and the type. Each failure shows its own long toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        String ringtoneName;
        AudioItem audioItem = null;
        String mountedState = "mounted";
        String mediaState = Environment.getExternalStorageState();
        if (mountedState.equals(mediaState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        ringtoneName = getSoundTypeLabel(soundType);
                        String messageFormat = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, messageFormat, duration).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == 1) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.error_no_playlist, duration).show();
            }
        } else {
            ringtoneName = getSoundTypeLabel(soundType);
            String messageFormat = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, messageFormat, duration).show();
        }
    }

    /**
     * The time view is looked up lazily, so this works after onStop drops references or before the
     * stub is inflated.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the cursor, then fetches the item through the adapter and starts the service at that
     * index without autostart. Nulling the title view makes refreshPlaybackState re-read the title
     * from the service. When not yet bound, the play intent itself is used to bind.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(i);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", i);
            this.startService(intent);

            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.refreshPlaybackState();
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when no title view exists, so it is saved and re-applied
        // later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only 1, 2 and 4, matching the sound types that setSoundWithPermission and
     * onRequestPermissionsResult produce. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int n) {
        String label;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return label;
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * An empty playlist carrying this screen's folder and modes is published to the manager before
     * the service starts. The manager fills it from the resource arrays and saves it to the
     * playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132133.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio132133_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132133/radio_playlist_516165_504518_132133";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio132133_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132133_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132133_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132133_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132133_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132133_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop.
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created once and later re-pointed at the current list. The scroll position
     * comes back from the listIndex value written by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio132133);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs here only if the service is already bound; otherwise the connection
        // callback performs it. An explicit index is cleared after one try, and so is the
        // start-from-0 request.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            } else {
                return;
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * A preferences file shared by name with every screen that opens
     * "com.fenvetor.virginia.AudioActivity".
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the mode falls back to the current list's, then
     * the service's, then SEQUENTIAL. A stored name that no enum constant matches makes valueOf
     * throw.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. The list's
            // state and current index go alongside it in this activity's own preferences, not the
            // shared audio ones.
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        boolean active = false;
        // True only when the service is bound, a list exists and the service holds an equivalent
        // list. Most control and broadcast handling checks this first.
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            active = true;
        }
        return active;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 no runtime grant exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none. This hides the ringtone entry and blocks type 1 in setTrackAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view becomes the progress layout. Otherwise the
        // request is remembered and onCreateOptionsMenu starts the spinner later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // Does nothing unless this list is active. The title is taken from the service only when
        // the title view is not cached yet. The progress loop is removed before reposting, so
        // exactly one loop runs.
        if (audioService != null && isCurrentPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(progressUpdater);
                    this.currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132133.PlaylistManager.action.SAVE" , null, this, Radio132133_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME" , "Radio132133_playlist.json");
        // The list is published to the manager's static slot before the service starts, because
        // the manager writes that slot to the file.
        Radio132133_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition < 0) {
            return;
        }
        this.playTrackAt(adapterPosition);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        // Entries are built only for a valid index, each with the track index as item id and the
        // action as group. The info entry needs a real item, and the ringtone entry also needs
        // telephony.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
