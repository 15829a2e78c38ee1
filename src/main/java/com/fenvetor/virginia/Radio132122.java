/*
 * Shows one radio playlist as a list with play, pause and stop controls, and plays it through a
 * bound AudioService, with AudioCacheService handling downloads. The playlist is built from
 * resource arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Radio132122_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver.
 * AudioServiceReceiver updates title, time and buttons only while the service plays this playlist,
 * as isPlayingPlaylist decides. Track info uses managed dialog 3, whose onPrepareDialog starts the
 * lookup, and dialog 2, which shows trackInfo fields filled beforehand. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
 * Listens for clicks on its own control buttons. Through the PlaylistAdapter created in
 * setupPlaylistView it also gets row clicks and row context menus, which report the row's track
 * index to onItemClick and onCreateItemContextMenu.
 */
public class Radio132122 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Palette color from onToolbarSwatchReady, painted behind the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons, track title and time text. applyToolbarTheme replaces it with a
     * passed color or the toolbar theme's text color, and this initial value stays only when
     * neither is available.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. Checking both in onStart stops a second bind while a
     * connection is pending, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Player service object: null until onServiceConnected and again after onDestroy.
     * onServiceDisconnected and onStop leave it set, so a non-null value does not by itself mean
     * the service is bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Delivers the audio, ringtone and playlist manager broadcasts. It is obtained in onCreate, so
     * it exists before onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's scroll view. It is saved across recreation and applied by a
     * posted scrollTo in onPrepareDialog. It is set to 0 for freshly fetched info, so that info
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Strings shown in dialog 2. They must be filled before showDialog(2), because onPrepareDialog
     * only reads them. They are saved and restored with the instance state, and a null or empty
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null while a lookup is pending.
     * onSaveInstanceState stores it under GettingTrackInfo, and onCreate treats its presence as a
     * lookup in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task in flight. It is kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value that isNewHtml compares item URIs with; when a live item's URI equals it,
     * onPrepareDialog skips the stream lookup. Being volatile, a write from another thread is seen
     * by the UI thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Last text given to setTrackTitle. It is saved with the instance state and repainted in
     * onCreate. The Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;


    /**
     * True when the track arrays are expandable. The playlist then arrives asynchronously from the
     * playlist manager, a refresh item is offered, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready. It is set
     * only on a fresh start not opened from a notification, and it is cleared after the first
     * check whether or not anything played.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Refresh item of the options menu. It is null before the menu exists or when refresh has been
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before refreshMenuItem exists;
     * onCreateOptionsMenu then starts it. It survives recreation through the instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. Its OK button and cancel both set it false, and
     * onPrepareDialog fills the dialog only while it is true. onCreate uses the restored value to
     * pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private static boolean ready = true;
    private PlaylistLoader cacheHelper;
    /**
     * Assigned only by the Stopped state handler and cleared in onStop. While it is null, progress
     * shows only as the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares it; isParentReachable asks it with the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name. onCreate fills it when it is still -1, and the share fallbacks
     * use it through AppInfo.getAppName.
     */
    int stationIndex = -1;
    /**
     * Ringtone request carried across the rationale dialog, the system write settings screen and
     * the permission result, none of which carry the track themselves. The value -1 means none,
     * and each path that ends the request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate the context menu entries and the actions of groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so repeated mode changes update one toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;


    /**
     * Visibility the time text gets on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there. It
     * defers the dialog work of the track info lookup.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
     * playlist with this one and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now refresh the whole UI based on the current state of the service
            refreshPlaybackUi();

            if (audioService != null) {
                // Reconnecting while the service is paused on this playlist restarts the blinking
                // time text, as the Paused broadcast would.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist tmpPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this playlist.
                if (tmpPlaylist == null || tmpPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent playlist, its instance replaces
                    // the local one and the adapter's, so both sides work on one Playlist object.
                    // A different playlist on the service is left in place.
                    if (playlist.isSameAs(tmpPlaylist)) {
                        playlist = tmpPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tmpPlaylist);
                        }
                    }
                }

                // Autoplay starts only when the service is stopped, or is paused on another
                // playlist, so a track already playing or paused here is not restarted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so a later
                    // reconnect does not trigger them again. setupPlaylistView does the same, so
                    // whichever of the two first runs with both playlist and service present acts,
                    // and only once.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service follows the same binder pattern as the player: the service object
            // comes from the ServiceBinder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache is selected first, and only then is this activity's cache file
            // loaded.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheHelper is dropped together with the connection.
            cacheBound = false;
            cacheHelper = null;
        }

    };
    /**
     * Each tick flips the time text between visible and invisible, so it blinks. The blink starts
     * for the Paused state. It stops, with the text forced visible, for Preparing, Stopped and
     * Playing, and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Copies the service position into the time text, and into the seek bar when one has been
     * found. It then reposts itself after 1000 ms only while the service is playing, so the loop
     * ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the time view, which
                        // setCurrentTimeText has just looked up.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns radio_event: Radio lower-cased, plus _event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns OFF in every case. The playlist manager receiver applies it to each loaded or
     * expanded playlist, whatever REPEAT_MODE setRepeatMode saved.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * Runs an action picked from a row's context menu. The group id selects the action and the
     * item id is the row's track index, as onCreateItemContextMenu adds them. An id of -1 or an
     * unknown group goes to super. Handled groups return true, including those whose checks did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        if (selectedId != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1:
                    // Groups 1 to 3 need two grants. On Android 6 and later, WRITE_SETTINGS comes
                    // first through the system screen, whose result resumes in onActivityResult;
                    // the storage permission follows. Before Android 6 canWriteSettings is always
                    // true. The group number travels on as the request code.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedId);
                        } else {
                            requestWriteSettingsPermission(1, selectedId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedId);
                        } else {
                            requestWriteSettingsPermission(2, selectedId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedId);
                        } else {
                            requestWriteSettingsPermission(3, selectedId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // An item with neither title nor URI makes buildListeningText return an
                        // empty string, and the app name is shared instead. A missing playlist or
                        // item ends with a toast, and no intent is started.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedId);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedId);
                        if (item1 != null) {
                            // The lookup itself starts in onPrepareDialog case 3, which reads
                            // trackInfoItem, so the item must be stored before showDialog(3).
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Both groups play the selected row.
                case 14:
                case 15:
                    playTrack(selectedId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; otherwise the choice is ignored.
                case 16:
                    boolean requestEnabled = (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    if (requestEnabled && playlist.isCurrentIndex(selectedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                case 17:
                    requestEnabled = (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    if (requestEnabled && playlist.isCurrentIndex(selectedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                // Rewinds the stored position of the row's URI to 0. For the service's current
                // track the player is also reset and the list is redrawn. For any other row the
                // change needs a bound cache service, and the list is redrawn only in that case.
                case 18:
                    boolean requestUpdate = false;
                    if (audioService != null && playlist != null) {
                        boolean requestEnabled2 = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(selectedId);
                        if (requestEnabled2) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(selectedId);
                                audioCacheService.setProgress2(uri, 0);
                            }
                            requestUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(selectedId);
                                audioCacheService.setProgress2(uri, 0);
                                requestUpdate = true;
                            }
                        }
                        if (requestUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Queues a download for downloadable, non-live items. It goes through the bound
                // cache service or, when that is not bound, starts AudioCacheService with a
                // DOWNLOAD intent and AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri);
                            } else {
                                Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Downloads the row and then plays it. A PLAY intent for AudioService carries the
                // track index, player type 3, playlist id, manager action prefix and any title,
                // plus a PendingIntent that loads Radio132122_playlist.json. That play intent is
                // wrapped in a PendingIntent and handed to the cache service, through downloadFile
                // or as AUTOPLAY_INTENT with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(selectedId);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            int nextIdNum = RequestCodes.next();

                            Playlist tplay = playlist;
                            String ttitle = item3.title;

                            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", selectedId);
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                            if (tplay != null) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", tplay.id);
                            }
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132122_PlaylistManager.getActionPrefix());
                            if (ttitle != null && !ttitle.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", ttitle);
                            }

                            // The load PendingIntent also takes a fresh request code from
                            // RequestCodes.next(), so it is not matched to another PendingIntent.
                            Intent loadIntent = Radio132122_PlaylistManager.createLoadIntent(this, "Radio132122_playlist.json");
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next(). With flags 0 the platform returns an existing
                            // PendingIntent whose request code and intent match, and extras are
                            // not part of that match. With a shared code, a play intent for one
                            // track could come back carrying another track's TRACK_INDEX.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    nextIdNum,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item3.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item3.uri);
                                    startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service. Unlike download and delete there is no
                // intent fallback, so nothing happens while it is unbound.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = null;
                            audioItem = playlist.getItem(selectedId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when it is unbound, by
                // starting AudioCacheService with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent startIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores track info and UI state from a saved bundle and decides on
     * autoplay. It then either builds the playlist at once or asks the playlist manager for it.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio132122_activity_title);

        // Fills the music_controls stub with radio_controls. With NO_ID the inflated root keeps
        // the id from its layout file. If inflate returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and may be absent from the layout; only the present ones get
        // this activity as their click listener.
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

        // The layout must contain the recycler view, since it is used without a null check here,
        // in playTrack and in the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value that is already set is kept; otherwise the app name resource id is used.
        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppNameResId(this);
        }

        // True when dialog 2 was showing or a lookup was pending at save time. Either case makes
        // the playlist load below pass a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            // Keys here must match, character for character, the ones written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was pending when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Repaints the saved title at once. Since setTrackTitle also caches trackTitleView,
            // refreshPlaybackUi will not overwrite it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the refresh menu state. playlistExpandable is recomputed below unless
            // the manager is still busy on a recreated screen.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent myintent = getIntent();
        boolean fromNotification = false;
        if (myintent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation the value is -1,
            // so rotating the screen does not play the track again.
            autoPlayTrack = savedInstanceState == null ? myintent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = myintent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a launch with
        // fromNotification true, or any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, its result broadcast delivers the playlist,
        // so nothing new is started here.
        boolean isRunning = Radio132122_PlaylistManager.isLoadingOrExpanding(this);
        if (!isRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132122_track_types,
                    R.array.Radio132122_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. It is computed in int arithmetic,
                // well below the int limit, before widening to long.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list can be shown before the service connects. Autoplay then waits for
                // onServiceConnected, since audioService is still null here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132122/radio_playlist_516165_504518_132122";
                builder = builder.addTracks(this, R.array.Radio132122_track_files,
                        R.array.Radio132122_track_titles,
                        R.array.Radio132122_track_descriptions,
                        R.array.Radio132122_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id startPlaylistExpand gives the expanded
                // playlist.
                builder.id = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132122_track_types,
                        R.array.Radio132122_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner, or marks it pending until the menu
            // exists.
            isRunning = Radio132122_PlaylistManager.isExpanding(this);
            if (isRunning) {
                startRefreshAnimation();
            }
        }

        // Set hardware volume keys to control stream volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 asks applyToolbarTheme to take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds managed dialog 2 or 3. Android reuses the built dialog for later showDialog calls
     * until removeDialog discards it, while onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo. A later save then records
                            // the dialog as closed, and onPrepareDialog will not refill it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new Dialog.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists. Clearing task and item means
                        // onSaveInstanceState stores no pending lookup. removeDialog drops the
                        // progress dialog, so a later showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker, passing material.
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the base class's delayed ad step, the content ad is loaded again into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Share is pinned to the action bar with its icon when shareVisible is set, and removed
     * otherwise. The refresh item is kept only for expandable playlists. A spinner requested
     * before the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items handled here return true. The shuffle items and unknown ids fall through to super.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.share:
                String text = "";
                // With a track on the service, the text is R.string.listening_to formatted with
                // its now-playing text, unless that text is empty or the no_track string. The item
                // URI follows after a space when it is shareable. For example, now-playing text
                // Song and a shareable URI u give the listening_to text for Song, a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a service track, the local playlist's current item is used when one
                    // is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // If both paths give nothing, the app name is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                eventHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                eventHandled = true;
                break;

            // Saves the list position and playback state, then has the manager rebuild the
            // playlist from resources.
            case R.id.refresh:
                savePreferences();
                startPlaylistExpand();
                eventHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;

            // These set the shuffle mode without a toast but leave eventHandled false, so super
            // also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
        }

        if (!eventHandled) {
            boolean e = super.onOptionsItemSelected(item);
            if (e) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Every pause stores the list position and playback state, so reopening the screen scrolls
     * back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 starts the lookup for
     * trackInfoItem, choosing the task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // With showingTrackInfo false, or before its view exists, dialog 2 is left as it
                // was.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section below shows its heading, divider line and text together only when
                // its value is non-empty. Otherwise all three are GONE, so empty values leave no
                // blank rows.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description has a
                        // height; scrolling earlier would have nothing to move.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // A local copy is handed to the helpers, since trackInfoItem is cleared on failure
                // and by the cancel listener.
                final AudioItem storedItem = trackInfoItem;
                if (storedItem == null) {
                    if (progressHandler != null) {
                        // With no item, the error runnable is posted rather than run now, so it
                        // executes after showDialog has finished preparing and showing dialog 3.
                        progressHandler.post(new Radio132122ErrorRunnable(this));
                    }
                    return;
                }

                // Live streams use StreamInfoTask on the URI. Other items fetch their TrackInfo
                // with AssetInfoTask for packaged assets, or with RemoteInfoTask otherwise.
                if (storedItem.type.isLiveStream()) {
                    // A live item whose URI matches lastBadHtml skips the network and goes to
                    // fetchTrackInfo with empty info, which shows just the title and description.
                    if (isNewHtml(storedItem.uri)) {
                        trackInfoItem = storedItem;
                        Radio132122ResultListener callback = new Radio132122ResultListener(this, storedItem);
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{storedItem.uri});
                    } else {
                        fetchTrackInfo(storedItem, ShoutcastInfo.empty());
                    }
                } else {
                    // trackInfoItem stays set while the task runs, so a save during the lookup
                    // records it.
                    trackInfoItem = storedItem;
                    Radio132122TrackInfoCallback callback = new Radio132122TrackInfoCallback(this, storedItem);
                    if (storedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fqn = storedItem.uri;
                            // Without a playlist, the same folder the builder uses is taken.
                            String folder = playlist != null ? playlist.folder
                                    : "Radio132122/radio_playlist_516165_504518_132122";

                            // For example, folder f and URI a.mp3 open f/a.mp3; a null or empty
                            // folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                fqn = folder + "/" + fqn;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is stored compressed, and the catch below takes
                            // over.
                            AssetFileDescriptor afd = getAssets().openFd(fqn);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            // Task and item are cleared before the fallback runnable is posted, so
                            // nothing pending is saved.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (progressHandler != null) {
                                progressHandler.post(new Radio132122TrackInfoRunnable(this, storedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask loadTask = new RemoteInfoTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[]{storedItem.uri});
                    }
                }

                break;

        }
    }

    /**
     * Shows live stream info. It posts a step that removes dialog 3, fills the trackInfo fields
     * from the item and the ShoutcastInfo, and opens dialog 2. onPrepareDialog calls it with empty
     * info for URIs that match lastBadHtml.
     */
    void fetchTrackInfo(final AudioItem storedItem, final ShoutcastInfo result) {
        // Cleared before posting, so a save between now and the posted step stores no pending
        // lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        if (progressHandler != null) {
            // The handler belongs to the main thread, so the dialog calls run there. When this is
            // called from onPrepareDialog, the posted step runs only after that method returns.
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with ShoutcastInfo.empty(). A null result or that
                    // object shows only the item title and no status block.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = storedItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Stream status is written as separate lines: online or offline,
                        // listeners, peak, max and bitrate. A non-zero status value counts as
                        // online.
                        String eol = System.getProperty("line.separator");
                        // For example, item title Jazz and song title Blue give Jazz, two line
                        // separators, then Blue; an empty song title leaves just Jazz.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? storedItem.title + eol + eol + result.getSongTitle() : storedItem.title;
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Live items have no artist, album or year. Their description comes from the
                    // item's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = storedItem.description;

                    // Fresh info opens dialog 2 at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields must be set before showDialog(2), because onPrepareDialog reads
                    // them to fill the view.
                    showDialog(2);

                    isNewHtml(storedItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers when the lookup ends: neither the task nor the pending item
     * is kept for a later save.
     */
    void resetSelection() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info helpers once the fields are filled: the info dialog opens at its top.
     */
    void updateSelection() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before dialog 2 is shown; nothing more to do here.
     */
    void updateLastTrackInfoTime() {
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml null,
     * any non-null URI gives true. A null URI always gives false, which sends the item down the
     * no-lookup path.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * cancelling the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,

                                      Dialog.OnClickListener listener, Dialog.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }


    /**
     * Builds the share text, for example title "Song", artist "A" and year "S" give "Song (A,
     * S)". The URI is appended after a space when the item allows sharing it. An item with no
     * title falls back to its URI.
     */
    private String buildListeningText(AudioItem audioItem) {
        // The value called shoutcast here is the item's year. More cases: title Song with only
        // album B gives Song (B), and artist A with album B gives Song (A, B). The result is
        // wrapped in R.string.listening_to. An empty result stays empty, so callers can substitute
        // the app name.
        String listeningText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String shoutcast = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                String title = audioItem.title;
                if (hasArtist || hasAlbum || hasShoutcast) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningText = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningText = audioItem.uri;
            }
        }
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Ignores null or empty messages. Otherwise it reuses one toast, created on first use with an
     * empty text.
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


    /**
     * Saves the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, this dialog explains first. OK issues the request
            // with the saved code, and cancel or any other button clears it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio132122.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );

            } else {
                // The answer comes back to onRequestPermissionsResult with the same code, 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 is ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Offers to open the system write settings screen. OK launches it with request code 50 and
     * leaves the request pending for onActivityResult; cancel clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the screen for this app only.
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    /**
     * Android 6 (API 23) added the per-app write settings grant. Earlier versions need none, so
     * the method returns true for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing manager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only request 50, the write settings screen, is handled here. If the grant is now present,
     * the saved request continues with the storage permission; otherwise it is dropped. The base
     * method always runs as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {
                    // Both values are needed: the request code picks the sound type and the index
                    // picks the track.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission result carries no track, so pendingTrackIndex supplies it. A denied or empty
     * result does nothing beyond the reset below, which runs for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device without telephony. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index gives null, which leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The work happens in SetRingtoneService; SetRingtoneReceiver is
                        // registered for its RINGTONE_SET and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control bar and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, then plays its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local cursor moves and the list is redrawn; nothing plays.
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on getPlaybackOrder, with a toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Every caller in this class passes one of the three RingtoneManager types, so the exception
     * is not reached from here.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Writes the keys that onCreate reads back. The item key is written only while a lookup is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while dialog 2 shows. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Coming back from stopped refreshes an expandable playlist. EXPANDED status starts a new
     * expansion, and SAVED reloads the saved file with a one-day limit. Ads resume only for
     * expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132122_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // The playlist was saved in onStop(), so reload the saved copy
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    /**
     * Reads the player type, binds AudioService once, registers the three local receivers and
     * refreshes the controls with whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service when needed. The START action and player type 3
            // travel in the intent.
            Intent bindIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers it exactly once.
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
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still hold the previous connection here; onServiceConnected refreshes
        // again once the new one arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cache work, unbinds, unregisters the receivers and
     * stops the UI timers. onStart redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio132122_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the bind was only requested, so a pending connection is not left
        // behind. Both flags are reset for the next onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The time text is forced visible so a blink does not leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulling the cached views makes the next use look them up again. With trackTitleView
        // null, refreshPlaybackUi rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
     * intent starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.fenvetor.virginia.Radio132122.PlaylistManager.action.SAVE", null, this, Radio132122_PlaylistManager.class);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132122_playlist.json");
        Radio132122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Background pass that reconciles the playlist's cache entries with the files on disk and with
     * the player's current state. It returns true when the list needs redrawing. owner must be set
     * before execute, because doInBackground reads it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132122 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean requestUpdate = false;
            // Inventory of current state of the tracks in the playlist and their caching status.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With caching info off, no file is checked, so fileExists stays false in the
                // checks below.
                boolean showCachingInfo = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(). The live-state block at the end is skipped anyway,
                    // because isSamePlaylist is false.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is missing is unpinned. For example, with
                            // caching info off every pinned entry is unpinned, since fileExists
                            // stays false.
                            if (cacheItem.pinned) {
                                boolean fileExists = false;
                                if (showCachingInfo && cacheItem.uri != null && cacheItem.uri.length() > 0) {
                                    String filepath = owner.audioCacheService.getFilePath(cacheItem.uri);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    requestUpdate = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED entry is pinned when its file exists, or
                                // reset to NONE when it does not. Either way the list needs
                                // redrawing.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (showCachingInfo && cacheItem.uri != null && cacheItem.uri.length() > 0) {
                                        String filepath = owner.audioCacheService.getFilePath(cacheItem.uri);
                                        File file = new File(filepath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    requestUpdate = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, QUEUED entries start downloading if the item
                            // is downloadable and not live.
                            if (autoDownloadOnQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // leftover, try to reset the state
                                if (!isSamePlaylist || !isCurrentItem) {
                                    // A PLAYING or STREAMING state on a row that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    requestUpdate = true;
                                }
                            }
                        }
                        // The current track's entry is set from the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and left unchanged when stopped.
                        if (isSamePlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                CacheItem.CacheState state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                owner.audioCacheService.setState(uri, state);
                                requestUpdate = true;
                            } else if (owner.audioService.isPaused()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                owner.audioCacheService.setState(uri, state);
                                requestUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the pinned and downloaded checks run; queued and
                    // playing states are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = false;
                                if (showCachingInfo && cacheItem.uri != null && cacheItem.uri.length() > 0) {
                                    String filepath = owner.audioCacheService.getFilePath(cacheItem.uri);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    owner.audioCacheService.setFlag(uri, false);
                                    requestUpdate = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (showCachingInfo && cacheItem.uri != null && cacheItem.uri.length() > 0) {
                                        String filepath = owner.audioCacheService.getFilePath(cacheItem.uri);
                                        File file = new File(filepath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    requestUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            }

            // The Boolean carries whether any entry changed.
            return new Boolean(requestUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean) arg;
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Cancels any running lookup and forgets the pending item before the base teardown; the player
     * reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Clears the spinner action view and any pending start, so a menu created later shows the
     * plain refresh icon.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Replaces the refresh icon with the indeterminate progress layout.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, remember to start once the menu is created
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row in the activity's own preferences. With a playlist it
     * also stores the playback state name and the current index. setupPlaylistView scrolls back to
     * listIndex.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A value of -1 means no row is fully visible, for example in an empty list, and is
            // stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved mode comes first, then the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    // Carries the service's current track position over to the newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers first assign newPlaylist to the playlist field, so this compares
                // the service's playlist with the new one. When they are equal, the index is left
                // alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first as an item, then by URI. For example, if the playing item sits at
                    // index 4 of the new list, index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state, then becomes the service's
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when a service is known and its playlist counts as the same as this one.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist tmpPlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(tmpPlaylist);
        }
        return result;
    }

    /**
     * Brings title, time and buttons in line with the service, but only when it is playing this
     * playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when trackTitleView is null, as after onStop or
                // playTrack; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(text);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // removeCallbacks before postDelayed keeps only one updater pending.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause swap visibility. Pause appears only when isPlaying is true and the
        // service plays this playlist.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view lazily and does nothing when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 takes the text color of the toolbar theme, if there is one, for the icons; any other
     * value is used directly. The color then tints play, pause and stop with SRC_IN and colors the
     * title and time text.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = toolbarTextColor;
            }
        } else {
            iconColor = toolbarTextColor;
        }
        textColor = iconColor; // default

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view2;
        view2 = (TextView) findViewById(R.id.track_title);
        if (view2 != null) {
            view2.setTextColor(iconColor);
        }

        view2 = (TextView) findViewById(R.id.time_current);
        if (view2 != null) {
            view2.setTextColor(iconColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int tutorialTextColor) {
        // -1 means no palette color, so the control bar keeps its background.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tutorialTextColor);
    }

    /**
     * Asks the manager to load Radio132122_playlist.json with the given maximum age. The receiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent startIntent = new Intent("com.fenvetor.virginia.Radio132122.PlaylistManager.action.LOAD", null, this, Radio132122_PlaylistManager.class);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132122_playlist.json");
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(startIntent);
    }

    /**
     * Builds an empty template with folder, shuffle mode, repeat OFF and the class name as id, and
     * hands it to the manager statically. It then starts EXPAND with the resource ids of the four
     * track arrays and SAVE_AFTER_EXPANDING set. The EXPANDED handler, unlike the LOADED one, does
     * not call savePlaylist.
     */
    private void startPlaylistExpand() {
        Intent startIntent = new Intent("com.fenvetor.virginia.Radio132122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132122_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132122/radio_playlist_516165_504518_132122";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio132122_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132122_track_files);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132122_track_titles);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132122_track_descriptions);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132122_track_types);
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132122_playlist.json");
        startIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist later. It then scrolls to the saved row and runs any pending autoplay.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132122);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the row stored by savePreferences, or 0 if none.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }

        // Autoplay here starts only when the service is stopped, or is paused on a different
        // playlist. Either way the pending request is then cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean hasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Updates the local playlist and the service's playlist, stores the mode in the audio
     * preferences and shows the message, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service and the local playlist both change; getRepeatMode does not read the saved
     * REPEAT_MODE back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Makes the track current, then plays it through the service. The item comes from the adapter,
     * so without an adapter nothing plays even though the index moved.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null) {
            item = (AudioItem) audioListAdapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", track);
                startService(startIntent);
                // Clearing trackTitleView makes refreshPlaybackUi write the new now-playing text.
                trackTitleView = null;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the UI. audioService can be non-null while unbound, since disconnect
                // and onStop leave it set.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int id) {
        // Negative ids from the adapter are ignored.
        if (id >= 0) {
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is its action and its item id is the track index, the pair that
     * onContextItemSelected reads. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
                menu.setHeaderTitle(item1.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one and
     * is synced with the service. A missing saved copy triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean hasSamePlaylist;
            if ("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous local playlist; a service without a playlist counts as the same.
                hasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                // The manager passes the playlist through its static getCurrentPlaylist, not in
                // the intent.
                Playlist tmpPlaylist = Radio132122_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    // The sync runs before setupPlaylistView, so the adapter and any autoplay see
                    // the index taken from the service.
                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    // The loaded copy is saved again straight away.
                    savePlaylist();
                    // Also hands the new playlist to the service when the service had the previous
                    // playlist or none.
                    if (hasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        // When the service is paused on this playlist, the time text blinks, as in
                        // onServiceConnected.
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from resources.
                startPlaylistExpand();
            } else if ("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved and the UI is not
                // refreshed. The spinner stops whether or not a playlist arrived.
                hasSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                Playlist tmpPlaylist = Radio132122_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistView();
                    if (hasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the spinner; save and load errors change
                        // nothing here.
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

    /**
     * Turns player broadcasts into updates of the title, time, buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so another
            // playlist's playback leaves these controls alone.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, resets the time to 0:00 and stops
                    // any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, looked up here if needed, and the time. It
                    // shows play, stops blinking and blanks the title unless the title already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing refreshes everything, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 and updates the time text, plus the seek bar when
                // one has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title currently shows no_track. For example, after Stopped has cleared the
                // title, a late Song text stays blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing extra leaves the title unchanged.
                String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
