/*
 * An Android screen that plays a radio playlist through a bound AudioService and lists its tracks
 * in a RecyclerView. The playlist is either built directly from resource arrays or loaded and
 * expanded by the Radio132108_PlaylistManager service, whose result broadcasts replace the shown
 * list and hand it to the audio service. onStart binds AudioService and registers local broadcast
 * receivers, and onStop undoes both. Between those calls, playback state, position and now-playing
 * text arrive as broadcasts and drive the play/pause buttons, time text, blink timer and title.
 * Shuffle and repeat modes are kept in shared preferences and copied to both the local and the
 * service playlist. The context menu routes to sharing, the ringtone service behind two permission
 * checks, cache downloads and a track-info dialog whose content is fetched by background tasks.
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
 * Media Audio Player with shuffle and repeat controls.
 */
public class Radio132108 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Checks whether this activity's parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Looked up lazily and may stay null when the layout has no seek bar; then progress is shown
     * only as text. onStop clears it, so the Stopped branch of the receiver looks it up again
     * before resetting it.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTimeText. It also hosts the posted progressUpdater callbacks, and
     * the blink timer toggles its visibility while paused.
     */
    private TextView currentTimeView;
    /**
     * Looked up and wired to onClick in onCreate. updatePlayPauseButtons shows only one of the
     * play and pause buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Assigned in onCreate before any receiver or service callback can run. Several methods call
     * getAdapter on it directly, so it must be set before those paths are reached.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own instance when both describe the same list, so both sides then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheRequest;
    /**
     * Cancelled and dropped in onStop. Its loop checks isCancelled on each row, so the cancel
     * takes effect before the next row.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. It stays null until
     * the first connection, so callers check it before each use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. When it is null, the download and delete menu actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cached title view. playTrackAt and onStop set it to null, which lets updateNowPlayingUi
     * write the service's now-playing text once on its next run.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved across recreation. The receiver compares it with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Created during field initialisation on the main thread, so posted runnables run there; the
     * dialog and error paths use it to touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Refreshes the seek bar and time text once per second while the service reports playing. It
     * reposts itself only while playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00
                    // instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // updateNowPlayingUi removes pending callbacks before posting, which keeps at
                    // most one loop alive when playback restarts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Initial tint for the control icons and texts until applyToolbarColor replaces it, first from
     * the theme in onCreate and later from the swatch.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * One Toast instance is reused by showToast, with only its text changed on each call.
     */
    private Toast toast = null;

    /**
     * Applies the color to the toolbar title, title buttons, and indicators.
     *
     * @param c the color to use, or -1 to use the color from a theme
     */
    private void applyToolbarColor(int c) {
        // -1 means no swatch colour arrived. The toolbar theme's text colour is used instead, and
        // if the theme has no toolbar_theme attribute, the previous toolbarColor is kept.
        if (c == -1) {
            // swatch wasn't set, so use the default color from the current theme
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            toolbarColor = c;
        }

        // adjust the title text color for the toolbar theme
        toolbarTextColor = toolbarColor;
        // The tint colour is derived from the themed context and the chosen colour, so text stays
        // readable on the toolbar theme.
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), toolbarColor);
        }

        // Each control is optional in the inflated layout, so every lookup is null-checked. SRC_IN
        // keeps the icon's shape and paints it entirely in toolbarColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Broadcast receiver implementation for handling intents broadcast by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is dropped unless this screen's playlist is the one loaded in the
            // service, so playback started from another screen leaves these controls alone.
            String action = intent.getAction();

            // ignore broadcasts if playlist is not current
            if (!isPlaylistPlaying()) {
                return;
            }

            // handle state change
            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

                // The STATE extra carries an enum constant name. valueOf throws when that extra is
                // missing or names no constant, so the sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title is taken from the service, pause is shown,
                    // blinking stops with the time made visible again, and progress resets to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track
                        // message, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlayingUi restarts the one-second progress loop and rewrites
                        // the time from the service position.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // While paused, the blink timer alternates the time text between visible
                        // and invisible. The Preparing, Stopped and Playing branches stop it and
                        // make the text visible again.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that per-row play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent, which shows as 0:00.
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String progressStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(progressStr);
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    String progressStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(progressStr);
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no_track string. Non-empty text is blanked when
                // the service is stopped and the title isn't already no_track, matching the
                // Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // stopped state is indicated by the status text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; a missing extra leaves the
                // current title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is this app's ServiceBinder wrapping a reference to the service. The
            // checks below allow audioService to be null after this assignment.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;

            updateNowPlayingUi();
            // When the screen reconnects while this list is paused in the service, blinking
            // resumes just as a Paused broadcast would start it.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list yet, it receives this screen's list without
                // auto-starting. If it already holds the same list, this screen adopts the
                // service's instance, so the current index and state are shared and the adapter
                // shows the playing row.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // update gui in case any rows match the current track
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // check whether to start playing now
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrackIndex comes from the launch intent and is used once. For example,
                // opened with AutoPlayTrack=2 while the service is stopped, track 2 plays; if the
                // service is paused on this same list, nothing starts, but both flags are still
                // cleared so a later reconnect does not retry.
                if (autoPlayTrackIndex >= 0) {
                    // yes, play specified track
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // no, but check to see if we should play the first track
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Each connection first selects the shared cache file and then loads this screen's own
            // cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132108_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping pendingCacheRequest here means a request made before the disconnect is not
            // carried over to the next connection.
            cacheBound = false;

            pendingCacheRequest = null;
        }
    };
    /**
     * audioServiceBinding is set as soon as bindService is called, before the connection arrives.
     * Together the two flags stop onStart from binding twice, and they let onStop unbind a bind
     * that is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheBound;

    private static boolean enabled = true;
    /**
     * Background colour of the controls bar, taken from onToolbarSwatchReady when a swatch other
     * than -1 arrives.
     */
    private int swatchColor;
    /**
     * These three flags gate the ringtone, notification-sound and alarm entries in
     * onCreateItemContextMenu and the matching handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the per-track share entry in the context menu. showShareAction decides
     * whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Each receiver is created and registered in onStart only when the field is null, and onStop
     * unregisters it and sets the field back to null, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Intent extras read in onCreate: a track index to play at launch, and a flag marking launches
     * from the playback notification, which suppresses autoPlayOnStart.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * -1 means no track was requested. Both values are consumed by onServiceConnected or
     * refreshPlaylistAdapter, whichever first finds a playlist and a bound service.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnStart;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. They restore the track-info dialog, the
     * refresh spinner and menu flags, and the title text across recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list position lives
     * in the activity-private preferences that getPreferences returns.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. For example, with nothing saved and neither a playlist nor a service, the result
     * is SEQUENTIAL. valueOf throws if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode is written to both the local list and the service's list so that playback in
     * progress follows it at once. It is then persisted so that later builds through
     * getPlaylistMode pick it up.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist download = audioService.getPlaylist();
            if (download != null) {
                download.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                ed.commit();
            }
        }

        // Menu paths pass null, so only the indicator buttons in onClick produce a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * True when the service holds this same list (by isSameAs), whether or not audio is currently
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE intent starts the manager;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132108.PlaylistManager.action.SAVE", null, this, Radio132108_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132108_playlist.json");
        Radio132108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Holds the running info task so that a cancel of the progress dialog and onDestroy can stop
     * it.
     */
    TrackInfoTask trackTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Url of the last live stream whose info request failed. It is declared volatile so that a
     * write from another thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable in onSaveInstanceState, so
     * a recreated screen starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel clear it, and
     * onSaveInstanceState reads it to keep the scroll position.
     */
    boolean showingTrackInfo;
    private boolean playlistIsExpandable;

    /**
     * Same pattern as setPlaylistMode, except that the service is told through setRepeatMode
     * instead of through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Remembers which sound type and row are pending, then offers to open the system
     * write-settings screen. The result comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS. Refusing or cancelling resets both values to -1, so that a
     * later result does nothing.
     */
    private void showWriteSettingsDialog(final int requestCode, int value) {
        permissionRequestCode = requestCode;
        permissionRequestValue = value;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        };
        showPermissionDialog(prompt, listener, cancelListener);
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then
     * updated for each message.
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
     * Flipped on every blink tick; its value picks the visibility set on the next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Looked up on first use, so this can be called before the controls stub is inflated, and
     * after onStop clears nothing here.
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
     * statusText is updated even when no title view exists, so the text survives recreation
     * through onSaveInstanceState.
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
     * Pause is shown only when the caller reports activity and this list is the one in the
     * service. For example, active=true while the service plays another screen's list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean active) {
        // show pause only while this playlist is the active one
        boolean showPause = active;

        if (showPause && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the service is bound or when the service holds another list. It rewrites
     * the time and buttons from the service's current position and state.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) {
            return;
        }
        if (isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // Only a cleared title view gets rewritten here, so a title set by broadcasts is
                // not overwritten on every call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    String progressStr = TimeFormatter.format(progress);
                    setCurrentTimeText(progressStr);
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single pending progressUpdater, even
                        // when this runs several times in a row.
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

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time text and the second
            // shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityName = "Radio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * The index is applied to the local list first. The item is fetched through the adapter, and
     * nothing is sent when the adapter, the item or the service is missing. Otherwise the service
     * receives this list and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi write the new
            // track's now-playing text.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind; the later
            // connection callback refreshes the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist, services
         * and cache check through it.
         */
        Radio132108 activity;

        @Override
        protected final Boolean doInBackground(Object... arg) {
            // Set whenever a cache flag or state is written, so onPostExecute redraws rows only
            // when something changed.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run, so every row in one pass uses the same settings.
                boolean wifiEnabled = CacheSettings.isCacheEnabled();
                boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // check whether activity is currently playing the current playlist
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Used when another list is playing, so that the current-item checks below
                        // compare against it.
                        currentItem = AudioItem.empty();
                    }

                    // update cached items
                    int count = activity.playlist.size();
                    // The isCancelled check in the loop condition lets the cancel in onStop end
                    // the pass before the next row.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // check in-memory cache for item with the current url
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(url);
                            // check pinned flag first
                            if (cache.pinned) {
                                // unset pinned flag unless the file is known to exist
                                if (!(wifiEnabled && activity.cacheFileExists(cache.fileName))) {
                                    // A pinned entry stays pinned only while caching is enabled
                                    // and its file exists on disk; otherwise the pin is dropped.
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } // check downloaded state
                            else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is pinned when its file is present and reset
                                // to NONE when it is not, so the row no longer offers a missing
                                // file.
                                if (wifiEnabled && activity.cacheFileExists(cache.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cache.state;
                            // check if item should be downloading, but only if auto-download is enabled
                            if (enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } // check if item is shown as playing although it isn't
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING while another list or
                                // another item is current is reset to STOPPED.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // check if item is playing or paused
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current row becomes STREAMING or PLAYING while playing, or
                            // PAUSED while paused. In any other service state, continue leaves the
                            // row as it is and changed untouched.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            // update playing/paused/streaming state
                            activity.audioCacheService.setState(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and downloaded entries are
                    // reconciled with the files; playing states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.audioCacheService.isInCache(url)) {
                            continue;
                        }

                        CacheItem cache = activity.audioCacheService.getCacheItem(url);
                        if (cache.pinned) {
                            if (wifiEnabled && activity.cacheFileExists(cache.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setFlag(url, false);
                        } else {
                            if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (wifiEnabled && activity.cacheFileExists(cache.fileName)) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread. Rows are redrawn only when the pass changed something and
            // was not cancelled.
            boolean changed = result.booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when there is no cache service or no file name. Otherwise, the name is resolved
     * through the cache service's path and checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when the activity hands over its non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * Pending permission request: the context-menu group id and the row index. -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;

    /**
     * Broadcast receiver that handles the response from the Radio132108_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager action arrives here while the receiver is registered between onStart
            // and onStop.
            String action = intent.getAction();
            if ("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the list shown until now. It is true when the service has no list or holds that
                // same one.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio132108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio132108.this.playlist = playlist;
                    // A loaded list always starts with repeat OFF and takes the shuffle mode from
                    // preferences, whatever the saved file held.
                    Radio132108.this.playlist.repeatMode = repeatMode;
                    Radio132108.this.playlist.shuffleMode = shuffleMode;

                    // The service gets the new instance but stays on its current track;
                    // refreshPlaylistAdapter then shows the list and may trigger the launch
                    // auto-play.
                    syncServicePlaylist(Radio132108.this.playlist);

                    refreshPlaylistAdapter();
                    // The freshly loaded list is written back to the same json file through the
                    // manager.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(Radio132108.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so it is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, without saving here, since expandPlaylist asks the
                // manager to save after expanding. The refresh spinner is cleared even when no
                // playlist is available.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio132108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio132108.this.playlist = playlist;
                    Radio132108.this.playlist.repeatMode = repeatMode;
                    Radio132108.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio132108.this.playlist);

                    refreshPlaylistAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(Radio132108.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                startRefreshAnimation();
            } else if ("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expand failure changes the UI, by clearing the refresh spinner;
                        // load and save failures are ignored here.
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the track it is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when either the service or the new list is missing. When the service has
        // no list yet, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();

                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one. Equal lists skip the index carry-over, and a
                // different list returns without handing anything over.
                if (!sp.isEqualTo(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the new list is searched by item, then by uri. For example, if the
                    // service plays item X with no valid index and X sits at position 5 of the new
                    // list, position 5 becomes current.
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's state, so savePlaybackPosition can store its
                // name.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Broadcast receiver implementation for handling responses from the AudioCacheManager.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the list get no menu entries at all. A null item gets only the generic
        // header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives notifications regarding the status of the platform specific settings.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the ringtone service's success and error actions; neither
            // branch changes the screen.
            String action = intent.getAction();
            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * maxAge travels as MAX_AGE_MILLISECS. onCreate passes one day (86400000 ms), or 0 when a
     * track-info dialog is being restored; onRestart also passes one day.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132108.PlaylistManager.action.LOAD", null, this, Radio132108_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132108_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * If the refresh menu item exists, its action view becomes an indeterminate progress bar now.
     * Otherwise startProgressWhenReady is set, so onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void markRefreshPending() {
        boolean startAnimation = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startAnimation = false;
        }

        // remember to start the animation once the menu item exists
        startProgressWhenReady = startAnimation;
    }

    /**
     * Clears the progress view from the refresh item and the pending flag, leaving the plain
     * refresh icon.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * No tracks are added to the list built here. It only carries the folder, id and modes, while
     * the manager receives the resource ids of the file, title, description and type arrays to
     * fill in.
     */
    private void expandPlaylist() {
        Intent i;
        i = new Intent("com.fenvetor.virginia.Radio132108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132108_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder and id as the list built in onCreate, so both paths describe the same playlist.
        builder.folder = "Radio132108/radio_playlist_516165_504518_132108";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        // Published before startService, since only resource ids and the file name travel in the
        // intent.
        Radio132108_PlaylistManager.setCurrentPlaylist(playlist);

        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132108_track_files);
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132108_track_titles);
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132108_track_descriptions);
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132108_track_types);

        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132108_playlist.json");
        i.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING error or
        // onStop clears it.
        markRefreshPending();
    }

    /**
     * From API 23 on, changing system sounds needs the per-app write-settings grant; older
     * versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its list. It then restores the
     * saved scroll row and runs the same one-time launch auto-play as onServiceConnected, but only
     * once the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132108));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackPosition; with nothing saved, the list starts at
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist sp = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(sp);
                // Playback starts only if the service is stopped, or if it is paused on a
                // different list; a pause on this same list is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // play specified track
                    playTrackAt(autoPlayTrackIndex);
                }
                // Both flags are cleared whether or not playback started, so the launch auto-play
                // happens at most once.
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist sp = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(sp);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // start playing first track
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Non-null only while the menu contains the refresh item, which requires needRefreshAction.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation, so a spinner requested before the menu existed still appears after
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist can be expanded; it decides whether the refresh item stays in the
     * menu.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The toolbar share item is removed when showShareAction is off, or forced into the
        // toolbar with its icon when it is on.
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        boolean pendingAnimation = false;
        // The refresh item is kept only for expandable lists. A spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                markRefreshPending();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, pendingAnimation);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Share text prefers the service's now-playing text wrapped in listening_to, with the
            // track's shareable uri appended after a space. Without a service track, the local
            // list's current item is used, and the app name is the final fallback.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // can restore it afterwards.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so after the mode is set, the item is
            // also passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }
        // Unhandled items go to the base class, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Saved only while a fetch is pending; onCreate treats a restored item as a reason to skip
        // the playlist age check.
        if (pendingTrackItem != null) {
            icicle.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        icicle.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        icicle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the open dialog's view at save time, so the restored
        // dialog opens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                icicle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        icicle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        icicle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        icicle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        icicle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        icicle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        icicle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        icicle.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        icicle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        icicle.putBoolean(STATE_IS_EXPANDABLE, playlistIsExpandable);
        icicle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list scroll position, the player state and the current track in the activity preferences.
     */
    private void savePlaybackPosition() {
        // Saves the first fully visible row, or 0 when no row is fully visible (the layout manager
        // returns -1), together with the list's playback state name and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // playlist.playbackState is assumed non-null here, since name() is called on it.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Order matters: the controls stub is inflated before the buttons are looked up, saved
        // state is read before the intent extras, and the playlist is built or requested only
        // after the recycler and layout manager exist.
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132108_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView, which saves layout passes when the
        // adapter is refreshed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId names the app for share text fallbacks; -1 means it has not been resolved yet.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        boolean loadTrackInfo = false;

        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A dialog that was open, or a fetch that was pending, both count as a reason to
            // reload the list without the age check.
            loadTrackInfo = showingTrackInfo;

            lastBadHtml = icicle.getString(STATE_LAST_BAD_7_HTML);

            pendingTrackItem = (AudioItem) icicle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                loadTrackInfo = true;
            }

            trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = icicle.getBoolean(STATE_IS_EXPANDABLE);
        }

        // check if activity was opened from notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is honoured only on a fresh launch; after recreation it is -1,
            // so a rotation does not restart playback.
            autoPlayTrackIndex = icicle == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Fresh launches auto-play the first track unless they came from the notification. For
        // example, a launch from the notification with no saved state gives false.
        autoPlayOnStart = (icicle == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded from its saved file and other
        // lists are built at once from the resource arrays. When the manager is busy, the screen
        // waits for its broadcasts.
        if (!Radio132108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio132108_track_types, R.array.Radio132108_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // one day
                long maxAge = 86400000L;
                if (showingTrackInfo || loadTrackInfo) {
                    // don't check whether playlist is too old
                    maxAge = 0;
                }

                loadPlaylistService(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132108/radio_playlist_516165_504518_132108";
                builder = builder.addTracks(this,
                        R.array.Radio132108_track_files,
                        R.array.Radio132108_track_titles,
                        R.array.Radio132108_track_descriptions,
                        R.array.Radio132108_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these values while the manager is busy; recreation
            // keeps the restored ones.
            if (icicle == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio132108_track_types, R.array.Radio132108_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // During an expansion, the refresh spinner is requested so that it shows once the menu
            // exists.
            if (Radio132108_PlaylistManager.isExpanding(this)) {
                markRefreshPending();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, content);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the theme colour; onToolbarSwatchReady may replace it
        // later.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task and clearing the pending item stops a late result from opening
        // a dialog on a destroyed screen; unbinding already happened in onStop.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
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
    protected void onToolbarSwatchReady(int swatch, int text) {
        // A swatch of -1 leaves the controls background unchanged, while the text colour is still
        // passed on, where -1 again means the theme colour.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(text);
    }

    /**
     * Defaults to true when no TelephonyManager is available, so ringtone entries are kept in that
     * case.
     */
    private boolean hasTelephony() {
        // detect on-device support for telephony
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // not definitive, since radio may be turned off or unavailable for other reasons
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists react. If the manager reports EXPANDED, the list is expanded again; if
     * it reports SAVED, the saved file is reloaded with a one-day age limit. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132108_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on each start, since it may have changed while the
        // screen was hidden.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The guard prevents a second bind when onStart runs while a bind is still pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            // The same player type value is written to audioService.playerType everywhere else in
            // this screen.
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All three receivers use the local broadcast manager, so only broadcasts sent inside
            // this app reach them.
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132108.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // When the service is already bound, this refreshes the controls at once; otherwise
        // onServiceConnected does it later.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable && !Radio132108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind also has to be unbound, which is why binding counts as well as bound.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        blinkController.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached views makes the next start and broadcasts look them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh spinner; onCreate or the next expansion requests it again.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to
        // it later.
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * Builds the share text. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)";
     * with only artist "B" it gives "Song (B)"; with no title the url is used. A non-empty result
     * is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String details = "";
                if (hasAlbum || hasArtist || hasYear) {
                    details += title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }
                // A shareable uri is appended after a space, for example "Song (A, 1999) "
                // followed by the uri.
                if (item.hasShareableUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
                nowPlaying = details;
            } else {
                // With no title, the uri alone is used, and an empty uri leaves the result empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The empty string is returned unwrapped, so callers can detect it and substitute the app
        // name.
        String result = nowPlaying.length() > 0 ? getString(
                R.string.listening_to,
                nowPlaying) : "";
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and asks for the list's current index, or 0 when no
        // list exists. For example, with the list on index 4, TRACK_INDEX is 4.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this list is in the service, the service moves to the previous track. Otherwise
            // only the local selection moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            // Same split for next; the local advance is tagged MANUAL.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each with
            // its toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist, the cycle starts from
            // OFF, and the new mode reaches only the service and the preferences.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Group ids for context entries. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * App-name resource id used in share fallbacks; it is set in onCreate when still -1.
     */
    int stationId = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues the pending
        // request and a refusal clears it. The base class receives every result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request first, since the rationale dialog and the permission callback read it
     * from the fields. When storage permission is already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int value) {
        permissionRequestCode = requestCode;
        permissionRequestValue = value;

        // check if app can write to external storage files
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == CONTEXT_MENU_RINGTONE) {
                setRingtoneFromItem(value, RingtoneManager.TYPE_RINGTONE);
            } else if (requestCode == CONTEXT_MENU_NOTIFICATION_SOUND) {
                setRingtoneFromItem(value, RingtoneManager.TYPE_NOTIFICATION);
            } else if (requestCode == CONTEXT_MENU_ALARM_SOUND) {
                setRingtoneFromItem(value, RingtoneManager.TYPE_ALARM);
            }

            permissionRequestCode = -1;
            permissionRequestValue = -1;
        } else {
            // this permission is considered dangerous and requires explicit permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user should see a dialog requesting permission
                                ActivityCompat.requestPermissions(Radio132108.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                };
                showPermissionDialog(prompt, listener, cancelListener);
            } else {
                // request permission without explanation
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The three sound codes run the pending action only on a first grant; other codes go to the
     * base class. The pending values are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // if request is denied, the array is empty or contains PERMISSION_DENIED
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row index, not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast and returns
     * before the service is started.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // check for external storage
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item goes to SetRingtoneService as a Parcelable together with the playlist folder
        // and the RingtoneManager type.
        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(typeNameResId);
        return typeName;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index. -1 means the entry was not built by
        // onCreateItemContextMenu, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Each sound type needs the write-settings grant first and then the storage
            // permission, so the request passes through one or both dialogs before the service is
            // started.
            case CONTEXT_MENU_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        showWriteSettingsDialog(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                    } else {
                        showWriteSettingsDialog(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, index);
                    } else {
                        showWriteSettingsDialog(CONTEXT_MENU_ALARM_SOUND, index);
                    }
                }
                break;

            // Only the item is stored here. Showing the progress dialog calls onPrepareDialog,
            // which starts the fetch for the stored item.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Share returns true only after the send intent starts; the other paths break and
            // reach the final return true.
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache download, so playback starts when the download finishes. It also
            // carries a PendingIntent that reloads this playlist file.
            case 11:
                // download the file, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two RequestCodes.next() values keep the play and load PendingIntents
                        // distinct, since extras alone do not make PendingIntents differ.
                        int requestCode = RequestCodes.next();
                        Playlist download = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        if (download != null) {
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", download.id);
                        }
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132108_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                        }
                        Intent load = Radio132108_PlaylistManager.createLoadIntent(this, "Radio132108_playlist.json");
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent pendingAction = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the same autoplay PendingIntent.
                        if (pendingAction != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingAction);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingAction);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Download only: the same bound-or-intent split, without an autoplay intent.
            case 12:
                // download the file without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, the item falls through to the
            // final return true.
            case 13:
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Both ids play the row the same way as a tap on it.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of this list in the
            // service; other rows fall through.
            case 16:
                // pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets the saved progress of the row to 0. If the row is the track in the service,
            // the service is also reset; rows are redrawn only when something changed.
            case 18:
                // clear the saved playback progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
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

            // Deletes the cached file of the row, either through the bound service or through a
            // DELETE intent.
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group that breaks out of the switch still reports the item as consumed.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the dialog in either way clears
                                        // showingTrackInfo, so it is not reopened after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one.
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = "";
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    TextView text;

                    // Each section hides its heading, divider line and text together when its
                    // value is empty, and shows all three when it is not.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The stream status section shows the text built in showTrackInfoDialog, or
                    // hides it when that text is empty.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout, the ScrollView has no content height to scroll into.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live items fetch stream info unless their url matches lastBadHtml; for that url,
                // the dialog opens with ShoutcastInfo.empty() and no fetch.
                final AudioItem item = pendingTrackItem;
                // The item was set by the context menu or restored from saved state in onCreate.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // skip stations whose status page could not be read last time
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener trackInfoCallback = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onInfoDownloaded(ShoutcastInfo shoutcast) {
                                    showTrackInfoDialog(item, shoutcast);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failing url so that the next request for it
                                    // skips the fetch. The task then reports empty info, which
                                    // shows the dialog without stream info.
                                    lastBadHtml = item.uri;
                                }
                            };

                            // The task is kept in trackTask so that a cancel of the progress
                            // dialog or onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                            trackTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A live stream whose url matches the last failure opens the dialog
                        // without stream info.
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    } else {
                        // Recorded tracks read their tags either from an asset file descriptor or
                        // from the remote uri; a null result dismisses the progress dialog with an
                        // error toast.
                        pendingTrackItem = item;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags are not shown; null means they could not be read.
                                if (info != null) {
                                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                                    return;
                                }
                                trackTask = null;
                                pendingTrackItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                Toast.makeText(Radio132108.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                            trackTask = task;
                            try {
                                // Asset paths are resolved inside the playlist folder. For
                                // example, folder "F" and uri "a.mp3" open "F/a.mp3", while an
                                // empty folder leaves the uri unchanged.
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder
                                        : "Radio132108/radio_playlist_516165_504518_132108";
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below handles that.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    // The dialog removal is posted, so it runs after the current
                                    // showDialog call has finished.
                                    uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Radio132108.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                            trackTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of starting a
                    // fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The task and pending item are cleared at once, and all dialog work is posted to uiHandler so
     * that it runs on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String audioItemTitle = item.title;
                            // Compared by identity with the empty instance. For example, a station
                            // item "Station" whose stream reports song "Tune" gets the title
                            // "Station", two line separators, then "Tune"; the status, listener,
                            // peak, max and bitrate lines follow in that order.
                            if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                if (shoutcast.getSongTitle().length() > 0) {
                                    trackInfoTitle = audioItemTitle + lineSeparator + lineSeparator + shoutcast.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItemTitle;
                                }
                                StringBuilder builder = new StringBuilder();
                                // Any non-zero status value counts as online.
                                builder.append(getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                                builder.append(lineSeparator).append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners));
                                builder.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
                                builder.append(lineSeparator).append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
                                builder.append(lineSeparator).append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                                String shoutcastInfoText = builder.toString();

                                trackInfoShoutcast = shoutcastInfoText;
                            } else {
                                trackInfoTitle = audioItemTitle;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are always blank in this dialog, so
                            // onPrepareDialog hides those sections; only the title, stream text
                            // and description can show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);

                            String url = item.uri;
                            isNewBadHtml(url);
                        }
                    }
            );
        }
    }

    /**
     * True when the url is non-null and differs from the last failing url. For example, with
     * lastBadHtml null, any non-null url gives true, so its info is fetched.
     */
    private boolean isNewBadHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }
}
