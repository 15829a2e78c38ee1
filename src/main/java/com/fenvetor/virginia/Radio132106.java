/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, previous and next requests to
 * AudioService as intents. onStart binds AudioService and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service and playlist broadcasts reach the
 * screen only between those two calls. Loading and expanding the playlist run in
 * Radio132106_PlaylistManager, which returns its result through a static current playlist plus a
 * broadcast that PlaylistManagerReceiver handles. Most UI updates first check
 * isCurrentPlaylistActive, so a service busy with another playlist leaves these controls alone.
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
 * Implements the row click and row context menu callbacks itself, so refreshPlaylistAdapter passes
 * this activity to PlaylistAdapter as context and as both listeners.
 */
public class Radio132106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Tied to the thread that constructs the activity, which for an activity is the main thread;
     * track info results and lookup errors are posted through it, so dialogs are shown from that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister every receiver, so
     * the receivers hear only broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so no cache pass outlives the visible screen.
     */
    private CacheUpdateTask cacheTask;

    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved across
     * recreation and is checked by onPrepareDialog before the dialog is filled in.
     */
    boolean showingTrackInfo;
    /**
     * A stream URI compared by isNotLastBadHtml; when a live stream's URI equals it, the stream
     * info lookup is skipped and empty Shoutcast info is shown. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info lookup is pending; a non-null value means a lookup is under way. It is saved
     * as a Parcelable so a recreated activity knows to resume the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Texts shown in the track info dialog; setStreamTrackInfo or the helper callbacks fill them,
     * and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, and a new dialog resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True only for a fresh launch that did not come from a notification; onServiceConnected or
     * refreshPlaylistAdapter consumes it once and then clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Read only when there is no saved state, so a recreated activity does not auto-play again; it
     * is reset to -1 once acted on or dropped, and -1 means no request.
     */
    private int autoPlayTrack = -1;  // track index from the launch intent to play automatically
    private int initialRotationIndex = -1;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu checks it and starts the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;  // whether the refresh action should be shown in the toolbar
    /**
     * Whether the track resources have to be expanded by the playlist manager; it decides between
     * loading and building directly in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item is removed;
     * the spinner methods check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 until onCreate stores AppInfo.getAppNameResId in it; the share texts pass it to
     * AppInfo.getAppName for the fallback message.
     */
    int appColor = -1;
    private int pendingPermissionRequest = -1;  // permission to request after explanation given
    /**
     * Holds the playlist position of the chosen item (the itemIndex argument), not a
     * RingtoneManager type; -1 means nothing is pending. It is paired with
     * pendingPermissionRequest, which holds the kind 1, 2 or 3.
     */
    private int pendingRingtoneType = -1;

    /**
     * Created in onCreate; refreshPlaylistAdapter scrolls it and savePlaylistState reads the first
     * fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;       // background color of the music controls
    private int textColor = 0xdfffffff;        // tint of the player controls and texts
    /**
     * Replaced by applyToolbarColors with the theme's tint for the current text color, or with the
     * text color itself when the theme has no toolbar style.
     */
    private int highlightColor = 0xdfffffff;

    /**
     * Last text handed to setTrackTitle, stored even when the title view is missing so it can be
     * saved and restored; the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so the
     * next use finds them again, and every user checks for null because the radio controls layout
     * may lack some of them.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Phase of the blink: each tick shows the time view when this is true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the current time text while playback is paused. Because blinkVisible starts false,
     * the first tick hides the text and the next one shows it again. The tick rate belongs to
     * BlinkTimer, and stopBlinking forces the text back to visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int v;
                if (blinkVisible)
                    v = View.VISIBLE;
                else
                    v = View.INVISIBLE;
                currentTimeView.setVisibility(v);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The playlist shown in the list. It may be replaced by the manager's result or by the
     * service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and again
     * after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true on connection; serviceBinding is set before bindService so that
     * onStart and playTrack do not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;    // true if AudioCacheService is bound
    private PlaylistLoader cacheBinding;

    private static boolean enabled = true;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both the share entry in the row context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false it removes the action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reacts to playback broadcasts from AudioService by updating the title, time, play and pause
     * buttons and the blinking, and it drops every broadcast while a different playlist is active.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Playback broadcasts describe whatever the service is playing; unless that is this
            // screen's playlist, the controls here are left unchanged.
            if (!isCurrentPlaylistActive())
                return;

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the upcoming title and the pause button, and puts the
                    // progress back to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, so that
                    // message survives a stop while any track title is removed.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        isSeekable();
                        isTimeDisplayed();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps back to the play button and blinks the time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                // The radio controls may have no seek bar; in that case only the time text follows
                // the position, which is formatted by TimeFormatter from the SEEK_POSITION extra.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    isTimeDisplayed();
                    int progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isRadio();
                String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already reads no_track. Example: service
                // stopped, statusText "Song A", incoming "Song B" gives an empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // leaves the title unchanged.
                String status = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitle(status);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the playlist manager's results: it adopts a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and stops the refresh spinner when an expansion
     * finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or holds the one shown so far. Only then is the service moved onto the new
                // playlist, so a different playlist it is playing stays untouched.
                boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is reset to OFF on every load, while the shuffle mode comes from the
                // saved preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands its result over through its static current playlist rather
                // than through the intent; null means there is nothing to adopt, and the rest of
                // the branch is skipped.
                Playlist newPlaylist = Radio132106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's position is carried over first, then the
                    // list is redrawn, then savePlaylist writes the adopted playlist back to
                    // "Radio132106_playlist.json".
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    isTimeDisplayed();
                    updatePlaybackUi();
                    // A paused player restarts the blink, because adopting a new playlist object
                    // does not produce a new state broadcast.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCacheEnabled();
                }
            }
            else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the playlist is built again from the track
                // resources; the manager later replies with PLAYLIST_EXPANDED or with ERROR.
                expandPlaylist();
            }
            else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED except for savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always stops here.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; a missing extra returns at
                // once. Only ERROR_EXPANDING stops the spinner, because only expansion starts it.
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                PlaylistStatus ps = PlaylistStatus.valueOf(status);
                switch (ps) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    /**
     * Binds this screen to AudioService: it stores the service, refreshes the controls, reconciles
     * the service's playlist with the shown one and then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef leads to the AudioService; the
            // result can still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from the service's current state before any playlist
            // reconciliation, so returning to a playing screen shows the right title, time and
            // buttons at once.
            isTimeDisplayed();
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // While the playlist is still loading there is nothing to reconcile;
            // PlaylistManagerReceiver and refreshPlaylistAdapter handle the service once it
            // arrives.
            if (playlist == null || audioService == null)
                return;

            // Three cases. A service with no tracks takes this playlist. A service holding the
            // same playlist keeps its copy, and this screen adopts it together with its current
            // index and state. A service holding a different playlist is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // if the service doesn't have a playlist, then add this one automatically
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // isCacheEnabled returns false, so auto start is switched off whenever the
                // playlist is handed over here.
                audioService.setAutoStart(isCacheEnabled());
            }
            else if (playlist.isSameAs(servicePlaylist)) {
                // this is the same playlist, so update it with the current one
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(isCacheEnabled());
                isCacheEnabled();

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            isCacheEnabled();

            // Auto-play may start only when the service is stopped, or is paused on some other
            // playlist. Example: paused on this same playlist gives false, so reopening the screen
            // does not restart that track.
            boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // A track index from the launch intent wins over the default of track 0. Both flags
            // are cleared even when playback was not allowed, so refreshPlaylistAdapter will not
            // try again.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else
            if (shouldAutoPlay) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // code that checks only audioService for null still reaches it.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService; it selects the "audio_cache.dat" cache before loading this
     * screen's "Radio132106_cache.dat" data, and on disconnect it drops the binding state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132106_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    /**
     * Fixed answers for this screen: not seekable, time shown, radio mode, cache off.
     * isCacheEnabled is the only one whose result feeds later code, through setAutoStart in
     * onServiceConnected.
     */
    private static boolean isSeekable() {
        return false;
    }

    private static boolean isTimeDisplayed() {
        return true;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view. When the menu is not built yet,
     * startProgressWhenReady remembers the request so that onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshAnimation() {
        boolean doWhenReady = true;
        if (refreshMenuItem != null) {
            doWhenReady = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        startProgressWhenReady = doWhenReady;
    }

    /**
     * Clearing the action view brings the refresh icon back, and the pending flag is cleared as
     * well, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void stopBlinking() {
        // Forces the time text visible because the blink may have stopped in its hidden phase;
        // without a time view the timer is not stopped here.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has dropped it, then puts both the bar and the time
     * text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current slot, so setCurrentPlaylist has
        // to run before startService or the manager would save whatever it held before.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132106.PlaylistManager.action.SAVE", null, this, Radio132106_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132106_playlist.json");
        Radio132106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's asset folder, modes and an id equal to the class name,
     * adds no tracks here, and asks the manager to fill it from the four resource arrays and save
     * it afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvetor.virginia.Radio132106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132106_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio132106/radio_playlist_516165_504518_132106";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio132106_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132106_track_files);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132106_track_titles);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132106_track_descriptions);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132106_track_types);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132106_playlist.json");
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void loadPlaylistIfStale(long msecs) {
        // Asks the manager to load "Radio132106_playlist.json", with msecs sent as the
        // MAX_AGE_MILLISECS extra; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132106.PlaylistManager.action.LOAD", null, this, Radio132106_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132106_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", msecs);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes persist in this named private preferences file, apart from
        // getPreferences, which holds the list position and the saved playback state.
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setCurrentTimeText(String text) {
        // The view is cached after the first lookup; when the layout lacks it, the text is dropped
        // silently.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup so the text survives in statusText even without a view,
        // and onSaveInstanceState can save it.
        this.statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while this playlist is active; otherwise
        // play shows. One of the two is always GONE, so exactly one is visible when both exist.
        boolean showAsPlaying = (playing && isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Brings title, time and buttons in line with the service, and does nothing while unbound or
     * while another playlist is active.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isCurrentPlaylistActive())
            return;

        if (audioService.hasTrack()) {
            // The title is fetched only while trackTitleView is still uncached; playTrack clears
            // that cache on purpose so the next pass shows the new track.
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int position = audioService.getPosition();
            // A position of -1 means the service has no position to report, and the time shows
            // 0:00.
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing any pending run first keeps a single progress loop going, even
                    // though this method is called from several places.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);  // trigger progress update in 1 second
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Advances the seek bar and time text once a second. Each run posts the next one only while
     * the service is playing, so the loop ends by itself on pause or stop and is started again by
     * updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the field once so the whole tick uses the same reference, even if onDestroy
            // clears audioService later.
            AudioService s = audioService;

            if (s != null) {
                if (seekBar != null) {
                    int position = s.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else  {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (s.isPlaying()) {
                        seekBar.postDelayed(this, 1000);  // trigger progress update in 1 second
                    }
                } else {
                    isTimeDisplayed();
                    int position = s.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (s.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);  // trigger progress update in 1 second
                    }
                }
            }
        }
    };

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved string must be the name of a ShuffleMode constant, as written by
        // setShuffleMode through name(); any other string makes valueOf throw.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // With no saved mode, the order is the shown playlist, then the service, then SEQUENTIAL
        // when neither exists.
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else
            if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, which can be another
     * object, then persists it under PLAYLIST_MODE. commit writes at once; the toggle passes a
     * toast text, while the menu items pass null and change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null)
            p.shuffleMode = shuffleMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Goes through the service's setter, then updates the shown playlist and stores the name under
     * REPEAT_MODE; a null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Selects the row, hands the playlist to the service and starts it with the play action for
     * that index. Nothing happens without an adapter item for the index or without a service
     * reference.
     */
    private void playTrack(int which) {
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(which);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(which);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", which);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi look it up and fill in the
                // new track's title.
                trackTitleView = null;  // force it to refresh next time through UI update
                // The reference can outlive the binding after onServiceDisconnected; in that case
                // the service is bound again and onServiceConnected refreshes the UI, otherwise it
                // is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();

            // Play resumes at the playlist's current index, or at 0 without a playlist; without a
            // bound service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When this playlist is active, the service steps to the previous track. Otherwise
                // only the selection moves inside the shown playlist and the list is redrawn,
                // without starting playback.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same as prev: the service advances when this playlist is active; otherwise the
                // shown playlist advances with reason MANUAL and only the list is redrawn.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes back
                // to SEQUENTIAL, and a toast confirms the result.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist the mode
                // counts as OFF, so the first tap sets ONE_TRACK on the service alone.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The first message creates the shared Toast; later messages only change its text and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * current playback. It reads everything through the activity field, which has to be set before
     * execute. It returns true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio132106 activity;

        @Override
        protected Object doInBackground (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // normalizeCacheTimes holds CacheSettings.isCacheEnabled() and saveTimestamps
                // holds CacheSettings.isAutoDownloadEnabled(); the rules below use them as those
                // two settings.
                boolean normalizeCacheTimes = CacheSettings.isCacheEnabled();
                boolean saveTimestamps = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item counts only when the service is playing this playlist;
                    // otherwise a placeholder from AudioItem.empty() is compared against each
                    // item.
                    AudioItem currentAudioItem = matchedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemOrCacheUri = item.uri;
                            boolean isCurrentItem = item.matches(currentAudioItem);
                            if (activity.audioCacheService.isInCache(itemOrCacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemOrCacheUri);
                                // A pinned entry stays flagged only while caching is on and its
                                // file exists; otherwise the flag is cleared. An unpinned
                                // DOWNLOADED entry is flagged in that case, or else reset to NONE.
                                // Example: caching off and a downloaded entry give state NONE.
                                if (cacheItem.pinned) {
                                    if (!(normalizeCacheTimes && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(itemOrCacheUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (normalizeCacheTimes && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemOrCacheUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemOrCacheUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED entry starts downloading unless
                                // it cannot be downloaded or is a live stream. Otherwise a PLAYING
                                // or STREAMING entry that is not the service's current item is set
                                // to STOPPED.
                                if (saveTimestamps && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchedPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(itemOrCacheUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current item mirrors playback: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and no change otherwise.
                            if (matchedPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(itemOrCacheUri, cacheState);
                                    result = true;
                                }
                                else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemOrCacheUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks apply; continue skips an entry that
                    // needs no change, so result stays false for it.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemOrCacheUri = item.uri;
                            if (activity.audioCacheService.isInCache(itemOrCacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemOrCacheUri);
                                if (cacheItem.pinned) {
                                    if (normalizeCacheTimes && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(itemOrCacheUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (normalizeCacheTimes && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(itemOrCacheUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemOrCacheUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task changes nothing on screen, and the list is redrawn only when some entry
         * changed.
         */
        @Override
        protected void onPostExecute (Object result) {
            Boolean boolResult = (Boolean)result;
            if (!isCancelled() && boolResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // False while unbound or before a playlist exists; otherwise it is true when the service
        // holds a playlist that isSameAs this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String filePath) {
        // The cache service turns the stored file name into a full path; a null or empty name, or
        // a missing cache service, counts as no file.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Gives the service newPlaylist while keeping its place. Callers assign the field first, so
     * playlist and newPlaylist are the same object there. If the service's playlist neither equals
     * it nor is the same playlist, the method returns without changing the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: index -1, current URI U, U at position 4 in the new
                    // list gives index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the item was not
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied across so that savePlaylistState stores the
                // service's real state for the new object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColors(int toolbarPrimaryColor) {
        // -1 means no palette color is known yet, so the text color comes from the toolbar theme;
        // when the theme has no such style, textColor keeps its previous value.
        if (toolbarPrimaryColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = toolbarPrimaryColor;
            }
        } else
            textColor = toolbarPrimaryColor;
        // The highlight starts equal to the text color, and the toolbar theme can replace it with
        // its tint for that color.
        highlightColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        // Play, pause, stop, track title and current time are tinted; each view that the layout
        // lacks is skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and telephony present for a ringtone. Each failure shows a long toast;
     * otherwise SetRingtoneService receives the item, its folder and the type.
     */
    private void setRingtone (int which, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    audioItem = playlist.getItem(which);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent (this, SetRingtoneService.class);
                    intent.putExtra ("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra ("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName (ringtoneType);
            String text = getString (R.string.unable_to_set_no_external_storage, type);
            Toast.makeText (this, text, Toast.LENGTH_LONG).show();
        }
    }

    private static String getRadioEventName() {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName (int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Creates the adapter with the radio row layout the first time and afterwards only swaps its
     * playlist. It then restores the scroll position that savePlaylistState stored under
     * "listIndex", and finally handles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132106));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Auto-play needs both a playlist and a service; until then the flags stay set for
        // onServiceConnected to handle.
        if (playlist == null || audioService == null)
            return;

        // Auto-play here fires only while the service is stopped or is paused on another
        // playlist; in other states the request is dropped. Both flags are cleared either way, so
        // a later refresh won't start playback.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))  {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else
        if (shouldAutoPlay) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))  {
                playTrack(0);
            }
        }
        shouldAutoPlay = false;
    }

    /**
     * Each entry encodes its action as the group id and the row as the item id, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item; the others
     * depend on the permission flags, and ringtone also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick (int position) {
        // A negative position means no row and is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Before Android M the write settings permission is granted at install, so true is
        // returned; from M on the system decides through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        boolean writeSettings = Settings.System.canWrite(this);
        return writeSettings;
    }

    private boolean hasTelephony() {
        boolean wifiOnly = false;
        // Only PHONE_TYPE_NONE counts as no telephony; when the TelephonyManager is missing, the
        // device is treated as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                wifiOnly = true;
        }
        return !wifiOnly;
    }

    private void requestWriteSettingsPermission (final int reqCode, final int itemIndex) {
        // The kind and the row are stored before the dialog so onActivityResult can continue after
        // the system settings screen. Negative, other buttons and cancel clear them, while OK
        // opens the write settings screen for this package with request code 50.
        pendingPermissionRequest = reqCode;
        pendingRingtoneType = itemIndex;

        String message = getString (R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent ("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData (Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult (intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50: returning from the system's write settings screen
        if (requestCode == 50) {
            // Permission is checked again on return, since the result code does not reflect it.
            // When granted and both pending values are set, the flow goes on to the storage
            // permission step; otherwise the pending values are cleared.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    applyRingtoneWithPermission (pendingPermissionRequest, pendingRingtoneType);
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * The item id is the row and the group id is the action; -1 means the item did not come from a
     * row and goes to super. Groups handled by the switch return true, even when they only break
     * out.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // dialog 3 starts the lookup that needs trackInfoItem.
            if (groupId == 6) {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Groups 1 to 3 are ringtone, notification and alarm. Each checks the write
                // settings permission first and then goes on to the storage permission step with
                // the same kind and row.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            applyRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                // When formatNowPlaying gives nothing, the share text falls back
                                // to listening_to with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // Otherwise an earlier one with the same action and class could be
                            // returned, still carrying its old extras.
                            int autoPlayRequestCode = RequestCodes.next();
                            // The play intent carries the row, the player type, the playlist id,
                            // the manager's action prefix, the title, and a PendingIntent that
                            // reloads the saved playlist, so playback can begin once the download
                            // finishes.
                            Playlist startPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                            if (startPlaylist != null) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", startPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132106_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", itemTitle);
                            }

                            Intent playlistIntent = Radio132106_PlaylistManager.createLoadIntent(this, "Radio132106_playlist.json");
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            // A bound cache service gets the PendingIntent directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set. A null
                            // PendingIntent ends with an error toast, and true is still returned.
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent ("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                                getRadioEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only: a bound cache service starts it directly, otherwise a
                            // DOWNLOAD intent with AUTOPLAY false is sent; live streams and items
                            // that cannot be downloaded fall through to break.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, like a tap on it.
                case 14:
                case 15:
                    playTrack(position);
                    getRadioEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: {
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track of the active playlist the service is reset as
                        // well as the stored progress; for any other row only the cache service's
                        // stored progress goes back to 0. The list is redrawn when something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes the cached file directly; otherwise a
                            // DELETE intent goes to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ends a lookup. Pending state is cleared at once, and the posted runnable then removes the
     * progress dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String status;
        // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
        // info. With a song title, the title is the item title, two line separators, then the
        // song, e.g. "Station\n\nSong".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A song title gives the item title, two line separators, then the song. Status lists
            // online or offline from status != 0, then current and unique listeners, peak, maximum
            // and bitrate, one per line.
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are cleared, so for a stream their sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * showDialog builds each id once and calls onPrepareDialog before each showing, so the content
     * is filled there. Dialog 3 is removed after a lookup, so every lookup gets a fresh progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, drops the pending item and
                // removes the dialog, so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog (id);
        }
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be shown and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text.
                    v.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a line and a text; all three are shown for a
                // non-empty value and hidden with GONE otherwise. Album, year, Shoutcast and
                // description follow the same rule.
                View h = trackInfoView.findViewById(R.id.artist_heading);
                View l = trackInfoView.findViewById(R.id.artist_line);
                TextView t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                t = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                t = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);
                    if (l != null)
                        l.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (h != null)
                        h.setVisibility(View.GONE);
                    if (l != null)
                        l.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // trackInfoItem decides the fetch: live streams get Shoutcast info, assets are
                // read from the app's assets, anything else is fetched remotely. A null item shows
                // an error toast.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml gets no lookup, and the dialog
                        // opens at once with empty Shoutcast info.
                        if (isNotLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio132106ResultListener(this, item));
                            metadataTask = task;
                            task.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Radio132106TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            // Asset path is the folder, a slash and the item URI, or the URI alone
                            // when the folder is empty. Without a playlist the fixed asset folder
                            // is used. Example: folder "F" and uri "a.mp3" give "F/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder
                                    : "Radio132106/radio_playlist_516165_504518_132106";
                            String assetFile = item.uri;
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
                            // openFd throws IOException for an asset it can't open. The catch
                            // below clears the pending state and shows the item's own title and description.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio132106TrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[] { item.uri });
                    break;
                }
                // Without an item there is nothing to look up, so the error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio132106ErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isNotLastBadHtml(String newHtml) {
        // A null URI gives false, so it is treated like the last bad one.
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Called by the track info helpers: the lookup is over, so nothing is left pending.
     */
    static void clearTrackInfo(Radio132106 radio) {
        radio.metadataTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Called by the track info helpers: a new track info dialog opens at the top.
     */
    static void refreshTrackInfoViews(Radio132106 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before the dialog opens; dialog 2 needs nothing more.
     */
    static void prepareTrackInfoDialog(Radio132106 radio) {
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second step of setting a sound: it needs write access to external storage. Without that
     * permission it shows an explanation or asks the system directly, using the kind as request
     * code so onRequestPermissionsResult can map it back. With the permission it sets the sound at
     * once and clears the pending values.
     */
    private void applyRingtoneWithPermission (final int reqCode, final int itemIndex) {
        pendingPermissionRequest = reqCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending kind when the button is tapped, so it is the
                                // value stored when this dialog was opened.
                                ActivityCompat.requestPermissions(Radio132106.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
        } else {
            switch (reqCode) {
                case 1:
                    setRingtone (itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone (itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone (itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the kind set by applyRingtoneWithPermission: 1 ringtone, 2
        // notification, 3 alarm. The row comes from pendingRingtoneType, and a denial sets
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, including codes handed to super.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132106_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady (int topColor, int paletteSwatchColor) {
        // -1 leaves the controls' background as it is; the palette color goes on to
        // applyToolbarColors, where -1 again means the theme colors.
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
            if (mc != null)
                mc.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(paletteSwatchColor);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle (R.string.Radio132106_activity_title);

        // Replaces the stub with the radio controls layout. NO_ID leaves the inflated root with
        // the id from that layout instead of giving it a new one; a failed inflate hides the stub.
        ViewStub musicControls1 = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls1 != null) {
            // render radio-only controls
            musicControls1.setLayoutResource(R.layout.radio_controls);
            musicControls1.setInflatedId(View.NO_ID);
            View musicControls2 = musicControls1.inflate();
            if (musicControls2 == null)
                musicControls1.setVisibility(View.GONE);
        }

        // Play, pause and stop report to onClick; prev, next and the mode indicators are not wired
        // here.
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

        recyclerView = (RecyclerView)findViewById (R.id.recycler);
        // use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set, so the value is filled only once per instance.
        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the dialog was showing or a lookup was pending; onCreate then loads
        // the playlist with a maximum age of 0 instead of a day.
        boolean getTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                getTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // Only a fresh launch reads the AutoPlayTrack extra; a restore sets -1, so recreation
            // does not auto-play again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Keep the playlist playing without restarting if starting detail view from notification.
        // Don't play it if restoring from saved state.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no new request is sent; its broadcast delivers the
        // result. A fresh create works out expandability, and a running expansion resumes the
        // spinner.
        if (Radio132106_PlaylistManager.isLoading(this)) {
            boolean newList = (savedInstanceState == null);
            if (newList)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132106_track_types, R.array.Radio132106_track_files);
            if (Radio132106_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132106_track_types, R.array.Radio132106_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With nothing pending, the saved copy may be up to 86400000 ms (24 hours) old; a
                // restored track info dialog asks with 0.
                loadPlaylistIfStale(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built right here from the four resource
                // arrays and shown at once, with repeat OFF and the saved shuffle mode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio132106/radio_playlist_516165_504518_132106";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Radio132106_track_files, R.array.Radio132106_track_titles, R.array.Radio132106_track_descriptions, R.array.Radio132106_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // set volume controls to playback level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotationIndex = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady delivers a palette color.
        applyToolbarColors (-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the toolbar or removed according to shareMenuVisible. Refresh stays only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate (R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuShare = menu.findItem (R.id.share);
            if (menuShare  != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu (menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not report to a destroyed activity; the service
        // reference is dropped too.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act here: an EXPANDED status expands again, and a SAVED one
        // reloads when older than 86400000 ms.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132106_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Items that set handled skip super. The shuffle items leave it false, so super also sees
        // them and its answer is returned.
        int itemId = item.getItemId();

        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first, because expansion replaces the adapter's
                // playlist.
                savePlaylistState();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String text = "";
                // The service's now playing text is used unless it is the no_track text, with the
                // current item's URI appended when it can be shared. Example: "Song" and URI U
                // give listening_to("Song") followed by a space and U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then the URI when the item
     * has details. Example: title "Song", artist "A", year "1999", no album gives "Song (A,
     * 1999)". With no title the URI alone is used, and a non-empty result is wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            boolean hasDetails = (hasArtist || hasAlbum || hasYear);
            if (hasDetails) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }
                title += ")";
            }
            // A shareable URI follows the title after one space; otherwise the title alone is
            // used.
            nowPlaying = item.hasShareableUri() ? title + (title.length() > 0 ? " " : "") + item.uri : title;
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // The non-empty text goes into the listening_to format string; an empty text stays empty
        // so callers can apply their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);

        // The pending item is stored only when a lookup is running, so onCreate resumes a lookup
        // only in that case.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle inState) {
        super.onRestoreInstanceState (inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds with the START action when neither bound nor binding. Each receiver is registered
        // once and its field set, so repeated starts without a stop do not register twice; onStop
        // clears the fields.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

            bindService (startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter ifilter = new IntentFilter ("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            ifilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (audioServiceReceiver, ifilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ifilter = new IntentFilter ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            ifilter.addAction ("com.fenvetor.virginia.SetRingtoneService.ERROR");
            ifilter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver (setRingtoneReceiver, ifilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter ifilter = new IntentFilter ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction ("com.fenvetor.virginia.Radio132106.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver (playlistManagerReceiver, ifilter);
            }
        }
        // Refreshes with any reference kept from before; a fresh start has none and waits for
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the list position and the playlist's state, so refreshPlaylistAdapter
        // can scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playback state name and the current index.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it; a playlist
        // built from resources is not saved.
        if (playlistExpandable && !Radio132106_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the connection never completed, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService (audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        stopBlinking();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // The spinner is removed, and the pending flag is cleared so a later menu does not bring
        // it back.
        stopRefreshAnimation();
    }

}
