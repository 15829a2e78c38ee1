/*
 * Runs a radio playlist screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and updates its controls from local broadcasts sent by the audio service, the playlist
 * manager and the ringtone service. The playlist is either built at once from string array
 * resources or, when expandable, loaded or expanded by Radio132116_PlaylistManager through service
 * intents, with the result arriving in PlaylistManagerReceiver. Buttons, menu items and per-row
 * context menu entries become startService intents to the audio, cache, ringtone or playlist
 * services. onStart binds and registers the receivers and onStop reverses both. Track info dialog
 * fields and the status text are saved and restored across recreation.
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
 * Implements the button click listener and PlaylistAdapter's item click and context menu
 * listeners, so the adapter calls back into onItemClick for a row tap and onCreateItemContextMenu
 * for a long press, and onClick dispatches by view id.
 */
public class Radio132116 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * A value of -1 means the resource id is not resolved yet; onCreate resolves it once through
     * AppInfo.getAppNameResId, and both share paths pass it to AppInfo.getAppName when they have
     * no text of their own.
     */
    int appIconResId = -1;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and shown again in onCreate, and the Stopped and now-playing handlers
     * compare it with R.string.no_track.
     */
    private String statusText;

    /**
     * Together with pendingTrackIndex, this keeps a sound request alive while a permission dialog
     * or the system write settings screen is open; -1 means no request. The cancel and negative
     * handlers, onRequestPermissionsResult and a finished apply all reset both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These codes play two roles: they are the request codes passed to
     * ActivityCompat.requestPermissions, and the sound kind that applySoundWithPermission and
     * onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private final static int PERMISSIONS_REQUEST_TO_SET_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSIONS_REQUEST_TO_SET_ALARM_SOUND = 3;

    /**
     * Request code for the write settings screen; onActivityResult only resumes a pending sound
     * request when the returned code matches this one.
     */
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * point at the earlier service after onStop unbinds; most callers check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects; the context menu cache actions fall
     * back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated layout of the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its current scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are written to and read back from the saved instance
     * state so a rotated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private final static int ACTIVITY_TRACK_INFO = 2;
    private final static int ACTIVITY_GETTING_TRACK_INFO = 3;
    /**
     * The track whose info is being looked up. It is saved as a parcelable, so after recreation
     * onCreate treats the lookup as still pending; showTrackInfo, refreshOptionsMenu, onDestroy
     * and the progress dialog's cancel clear it.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is meant to be open; the dialog's OK button and cancel reset it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task, cancelled with interruption on destroy or when the progress dialog
     * is cancelled.
     */
    TrackInfoTask currentTask;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread. isNewBadHtml
     * compares a uri against it, and a live stream whose uri equals it gets an empty result
     * instead of a new lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio132116_PlaylistManager rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshPlaylistView or
     * onServiceConnected consumes it once by playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retaining;

    /**
     * One toast is created and reused, so quick successive messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * The refresh action item; startRefreshSpinner swaps its action view for a progress layout and
     * stopRefreshSpinner removes it.
     */
    private MenuItem refreshItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheOp;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * textColor and accentColor are replaced by applyToolbarTheme, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Background color for the controls, taken from onToolbarSwatchReady when it passes a color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * serviceBound is set when the connection succeeds and serviceBinding once bindService is
     * called; onStart binds only when both are false, and onStop unbinds when either is true and
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers. As initialized here, the
     * ringtone, notification and alarm entries are left out, while share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled on each blinker tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument during construction, so it uses the looper of the thread
     * that creates the activity, and runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh launch; -1 means
     * none. refreshPlaylistView or onServiceConnected plays it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A shareable uri is also appended after " ".
     */
    private String buildNowPlayingText(AudioItem info) {
        String exportText = "";
        if (info != null) {
            String title;
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            boolean hasDetails;
            title = info.title;
            // Only an item with a non-empty title gets the parenthesised details; title "Song",
            // album "B" and no artist or year gives "Song (B)", while title "Song" with no details
            // gives just "Song".
            if ((title != null) && !(title.length() <= 0))
            {
                artist = info.artist;
                hasArtist = (artist != null) && (artist.length() > 0);
                album = info.album;
                hasAlbum = (album != null) && (album.length() > 0);
                year = info.year;
                hasYear = (year != null) && (year.length() > 0);

                // With no artist, album or year the title is used unchanged, so no empty "()" is
                // ever appended.
                hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                exportText = title;
                if (info.hasShareableUri()) {
                    if (exportText.length() > 0) exportText += " ";
                    exportText += info.uri;
                }
            } else {
                // Without a title the uri is used on its own, and nothing more is appended.
                title = info.uri;
                if ((title != null) && !(title.length() <= 0)) {
                    exportText = info.uri;
                }
            }
        }
        // A non-empty result is wrapped in R.string.listening_to; when neither title nor uri was
        // found, it stays empty.
        exportText = exportText.length() > 0 ? getString(R.string.listening_to, exportText) : "";
        return exportText;
    }

    /**
     * Shows the track info dialog with the properties looked up for a track.
     *
     * @param item   The track for which the properties were requested.
     * @param lookup The stream properties, or an empty result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo lookup) {
        // Clearing the task and pending item first means a later onSaveInstanceState does not
        // store a finished lookup that onCreate would start again.
        currentTask = null;
        pendingItem = null;
        if (handler == null) return;
        // The dialog work is posted to the handler, so it runs on the handler's thread whichever
        // thread delivered the lookup result.
        handler.post(new Runnable() {
            public void run() {
                // Removing the progress dialog destroys it, so the next
                // showDialog(ACTIVITY_GETTING_TRACK_INFO) builds it again through onCreateDialog.
                removeDialog(ACTIVITY_GETTING_TRACK_INFO);

                String desc;
                String shoutcast;
                // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                // counts as "no stream data".
                if ((lookup != null) && (lookup != ShoutcastInfo.empty())) {
                    String nl = System.getProperty("line.separator");
                    // The stream's song title is added after a blank line when present: item title
                    // "Station" and song title "Tune" give "Station", two line separators, then
                    // "Tune".
                    int descLength = lookup.getSongTitle().length();
                    if (descLength > 0) {
                        desc = item.title + nl + nl + lookup.getSongTitle();
                    } else {
                        desc = item.title;
                    }
                    // A non-zero status selects the online string; each of the five lines is
                    // formatted from one string resource and joined with the platform line
                    // separator.
                    shoutcast = getString(lookup.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, lookup.currentListeners, lookup.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, lookup.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, lookup.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, lookup.bitrate);
                } else {
                    desc = item.title;
                    shoutcast = "";
                }

                // Artist, album and year are blanked so values from an earlier dialog do not
                // reappear, and the scroll offset is reset so the dialog opens at its top.
                trackInfoTitle = desc;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag must be set before showDialog, because onPrepareDialog fills the view
                // only while showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(ACTIVITY_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Called by the track info helpers before they fill the fields: the lookup is over, so neither
     * the task nor the pending item is kept for a later save.
     */
    void refreshOptionsMenu() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info helpers once the fields are filled: the info dialog opens at its top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before dialog 2 is shown; onPrepareDialog fills it, so there
     * is nothing more to do.
     */
    void unlockOrientation() {
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update play/pause buttons.
     *
     * @param active True to show the pause button; false to show the play button.
     */
    private void updatePlayPauseButtons(boolean active) {
        // The pause button is shown only when active is true and the service is playing this very
        // playlist; if another screen's playlist is playing, play stays visible.
        boolean thisPlaying = active && isPlayingThisPlaylist();

        // The buttons are looked up lazily and cached in their fields; a layout without them
        // leaves the fields null and the method does nothing for that button.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the cache name to a file through the cache service and checks that the file exists. It
     * returns false when the cache service is not connected or the path is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null uri; when lastBadHtml is null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (! uri.equals(lastBadHtml));
    }

    /**
     * Stores the request first so onActivityResult can resume it. The positive button opens the
     * system write settings screen for this package, while the negative button or a dismissal
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen show the entry for this app.
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog){
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Show a toast
     * @param message Toast message to show
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the shared toast gets the new text,
        // replacing any message still on screen.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio132116_activity_title); }

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, the music_controls stub and the content
        // ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers the three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132116_activity_title);

        // The stub is swapped for radio_controls. With the inflated id set to View.NO_ID, the
        // inflated root keeps the id from its own layout, and the stub is hidden if inflation
        // returns no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as listener; onClick dispatches on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter changes do not alter the RecyclerView's own size, so layout passes can skip
        // measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at its initial -1.
        if (appIconResId == -1) {
            appIconResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores dialog, status and menu state. The keys must match those written in
        // onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was running, so it counts as pending info and
            // the playlist load below uses a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the audio service reconnects and updates
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only when there is no saved state, so a rotation does
            // not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launcher start gives true, a start from the notification gives false, and any
        // recreation gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading, the outcome is left to PlaylistManagerReceiver and
        // no new load or build is started here.
        if (!Radio132116_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132116_track_types,
                    R.array.Radio132116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a max age of 86400000 ms, which is 24 hours, or
                // 0 when a track info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built right away from the resource arrays,
                // with no service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder must equal the one used in expandPlaylist so that both paths identify
                // the same playlist.
                builder.folder = "Radio132116/radio_playlist_516165_504518_132116";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio132116_track_files,
                        R.array.Radio132116_track_titles,
                        R.array.Radio132116_track_descriptions,
                        R.array.Radio132116_track_types);
                // These settings match those used in expandPlaylist: automatic source, the current
                // shuffle mode, repeat off, and the class name as id.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction come from the bundle; only a
            // fresh launch during a load computes them again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132116_track_types, R.array.Radio132116_track_files);
            }
            // Brings the refresh spinner back if an expansion is still running, for example after
            // a rotation.
            if (Radio132116_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast assumes getSystemService returns a WindowManager, which the platform does for
        // WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarTheme take its text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Hands the manager an empty playlist carrying only folder, modes and id through the
        // static setter, then starts the service to fill it from the resource arrays. The manager
        // reports back with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132116_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132116/radio_playlist_516165_504518_132116";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio132116_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Each extra passes a resource id, not the array contents, so the manager reads the arrays
        // itself.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132116_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132116_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132116_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132116_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME",
                "Radio132116_playlist.json");
        // Tells the manager to write the expanded playlist to Radio132116_playlist.json, the same
        // file that loadPlaylist and savePlaylist use.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode wins, then the current playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that matches no constant makes ShuffleMode.valueOf throw
        // IllegalArgumentException.
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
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
     * Set up or update the adapter with the current playlist, restore the
     * scroll position and start any pending auto play.
     */
    private void refreshPlaylistView() {
        // Called before onCreate has found the recycler, it does nothing.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap in the new playlist.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132116);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored under "listIndex" by saveListPosition, or to row 0 when
        // nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            // Auto-play waits for a connected service; until then onServiceConnected runs the same
            // checks.
            if (audioService != null) {
                // Auto-play only goes ahead while the service is stopped, or paused on a
                // different playlist. Either way the pending flags are cleared so the request is
                // not retried.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Same rule as above, but for a plain launch it starts track 0 instead of a
                // requested index.
                if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Load the playlist.
     *
     * @param maxAgeMillis The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read Radio132116_playlist.json if it is no older than maxAgeMillis;
        // the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132116.PlaylistManager.action.LOAD", null, this,
                Radio132116_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132116_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE, kept apart from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's state name and current index; commit writes synchronously before
            // returning.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The static setter must run before startService, because the manager saves whatever playlist
     * is current when it handles the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132116.PlaylistManager.action.SAVE", null,
                this, Radio132116_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132116_playlist.json");
        Radio132116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the service's
     * playlist isSameAs it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite; older versions grant it by default.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE returns false,
     * which hides and refuses the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) return true;
        int phoneType = manager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // Selects the index in the local playlist first, then reads the row item from the adapter;
        // without an adapter item or a connected service nothing plays.
        if (playlist != null) playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist before the play intent is sent, so the
                // TRACK_INDEX extra refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes syncPlayerUi fetch the view again and set
                // the service's now-playing text.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent and the
                // connection callback syncs the UI; otherwise the UI is synced now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Update the track title, elapsed time and play/pause buttons from the
     * audio service when it is playing this playlist.
     */
    private void syncPlayerUi() {
        // Returns early unless the service is playing this playlist, so another screen's playback
        // does not overwrite these controls.
        if (audioService == null) return;
        if (!isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            // A position of -1 shows "0:00"; any other position is formatted by TimeFormatter.
            String timeText = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
            setCurrentTimeText(timeText);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing before posting keeps a single progressUpdater chain running, which
                    // then reschedules itself every second while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            String timeText = "0:00";
            setCurrentTimeText(timeText);
        }

        updatePlayPauseButtons(audioService.isPlaying());

    }

    /**
     * Reconcile the audio service's playlist with the given playlist and hand
     * it to the audio service.
     */
    private void syncPlaylist(Playlist managerPlaylist) {
        // Reconciles the service's current track with managerPlaylist and then gives it to the
        // service; it does nothing without a service or a playlist.
        if ((audioService == null) || (managerPlaylist == null)) return;

        Playlist audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            Playlist.prepare();
            // If the service's playlist isEqualTo the activity's, only the playback state is
            // copied below.
            if (!audioPlaylist.isEqualTo((Object) playlist)) {
                // When the service plays some other playlist, it keeps it: returning here skips
                // both the state copy and setPlaylist.
                if (!audioPlaylist.isSameAs(managerPlaylist)) {
                    return;
                }
                // Keeps the service's index when it still points at the service's current item;
                // otherwise it searches managerPlaylist for that item, first by item and then by
                // uri. For example, index 2 holding a different item leads to the search, and a
                // miss leaves -1.
                int index = audioPlaylist.getCurrentIndex();
                if  ((index ==  -1) || (! AudioItem.areSame(audioPlaylist.getItem(index),
                        audioService.getCurrentItem()))) {
                    index = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = managerPlaylist.indexOf(item);
                        if (index == -1) index = managerPlaylist.indexOfUri(item.uri);
                    }
                }
                // An index not valid for managerPlaylist, including -1, leaves its current index
                // as it was.
                if (managerPlaylist.isValidIndex(index)) managerPlaylist.setCurrentIndex(index);
            }
            managerPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(managerPlaylist);
        audioService.playerType = 3;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so it cannot post into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Applies the mode to the service, the local playlist and the REPEAT_MODE preference, and
     * shows a toast only for a non-empty message. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * sets the playlist's repeat mode back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * startProgressWhenActionReady records a spinner requested before the refresh item existed;
     * needRefreshAction decides whether the refresh item is kept in the menu. Both are saved in
     * the instance state.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu ) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon; when shareVisible is false it
        // is removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred spinner request
        // is honoured once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with false after the menu has been filled
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Without a menu item yet, the request is stored and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no item, so a stale request cannot start the
     * spinner later.
     */
    private  void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and resumes at its current index, or
                // index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is playing, the service steps to the previous track; otherwise
            // only the local selection moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
            // reports.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist it
            // starts from OFF.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When this stays false, the item is also passed to the base class through the return
        // statement.
        boolean didSomething = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;
            // The shuffle items update the mode but leave didSomething false, so the base class
            // still handles the item as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didSomething = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didSomething = false;
                break;
            case R.id.repeat_mode_off:
                didSomething = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_single:
                didSomething = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_all:
                didSomething = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSomething = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;
            case R.id.share:
                String exportText = "";
                // The service's current track comes first. Its title is skipped when it equals the
                // no_track placeholder, and shareable uris are appended after it.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = (title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        exportText = getString(R.string.listening_to, title);
                    }
                    AudioItem exportItem = audioService.getCurrentItem();
                    if ((exportItem != null) && exportItem.hasShareableUri()) {
                        if (exportText.length() > 0) exportText += " ";
                        exportText += exportItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no current service track, the share text comes from the local
                    // playlist's current item.
                    AudioItem exportItem = playlist.getCurrentItem();
                    exportText = buildNowPlayingText(exportItem);
                }
                // If nothing gave any text, the app name is shared inside R.string.listening_to.
                if (exportText.length() == 0) exportText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, exportText);
                startActivity(intent);

                didSomething = true;
                break;
        }
        return didSomething || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the position on every pause lets refreshPlaylistView restore it on the next
        // creation.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in progress, so onCreate can tell a
        // finished lookup from a running one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart.
        if (!playlistExpandable) return;

        AdManager.resume();

        PlaylistStatus status = Radio132116_PlaylistManager.readStatus(this);
        // EXPANDED starts another expansion; SAVED reloads the file with the 24-hour max age; any
        // other status changes nothing.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    /**
     * Shows the service position once and posts itself again one second later while the service is
     * playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        // The seek bar takes the raw position, including -1, while the text falls
                        // back to "0:00" for -1.
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(pos);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; the START action and player type extra go with the bind
        // intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not already registered; onStop
        // unregisters it and sets it to null so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // After a stop and restart, audioService still holds the earlier service, so the controls
        // can refresh before the new connection completes; on a first start it is still null and
        // nothing happens.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio132116_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound or binding avoids an exception for a connection that was
        // never requested.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again, and the blinker is stopped with
        // the time view left visible rather than hidden mid-blink.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case ACTIVITY_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both dismiss paths clear showingTrackInfo so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ACTIVITY_GETTING_TRACK_INFO:
                // Show an indeterminate progress dialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, and removing the dialog makes
                // the next request build a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(ACTIVITY_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
        }
        // Ids not handled here go to the base class.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fill in the track info dialog, or start looking up the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case ACTIVITY_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows R.string.track_has_no_title instead.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Setup artist text
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)  trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    // Setup album text
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)  trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    // Setup year text
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)  trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    // Setup stream info text
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)  trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    // Setup description text
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)  trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out; it is
                            // restored only inside the description branch.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }

                }
                break;
            case ACTIVITY_GETTING_TRACK_INFO:
                // Picks a lookup by item kind: a live stream gets a StreamInfoTask, an asset gets
                // an AssetInfoTask on its file descriptor, and anything else gets a RemoteInfoTask
                // on its uri. The task is stored in currentTask so it can be cancelled.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            AudioItem availableItem = pendingItem;
                            pendingItem = availableItem;

                            Radio132116ResultListener listener =
                                    new Radio132116ResultListener(this, availableItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;

                            task.execute(new String[]{availableItem.uri});
                        } else {
                            ShoutcastInfo result = ShoutcastInfo.empty();
                            showTrackInfo(pendingItem, result);
                        }
                    } else {
                        AudioItem availableItem = pendingItem;
                        pendingItem = availableItem;

                        Radio132116TrackInfoCallback listener =
                                new Radio132116TrackInfoCallback(this, availableItem);

                        if (availableItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                AssetFileDescriptor fd = null;
                                String assetFilename = availableItem.uri;
                                // The asset path is folder plus "/" plus uri; folder "F" and uri
                                // "a.mp3" give "F/a.mp3", and an empty folder leaves the uri
                                // alone.
                                String folder = (playlist != null) ? playlist.folder
                                        : "Radio132116/radio_playlist_516165_504518_132116";
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                fd = this.getAssets().openFd(assetFilename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio132116TrackInfoRunnable(this, availableItem));
                                }
                            }
                        } else {
                            // Start the background download task.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{availableItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup finished before a
                    // recreation, Radio132116ErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new Radio132116ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * branch changes any state.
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
     * Takes over a loaded or expanded playlist from the playlist manager and
     * stops the refresh spinner when expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playbackOrder;
            boolean serviceRunning;

            String action = intent.getAction();
            if ("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is connected and
                // has no playlist or one that isSameAs the old local playlist.
                serviceRunning = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always gets repeat OFF, and its shuffle mode comes from
                // getShuffleMode, where the saved preference comes first.
                repeatMode = Playlist.RepeatMode.OFF;
                playbackOrder = getShuffleMode();
                Playlist retrievedPlaylist = Radio132116_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // Syncing before the view refresh lets the service's current index and state
                    // carry into the list that is about to be shown.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is saved back straight away through savePlaylist.
                    savePlaylist();
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused service playing this playlist starts the time blink, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable saved file is followed by a fresh expansion.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceRunning = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                playbackOrder = getShuffleMode();

                Playlist retrievedPlaylist = Radio132116_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    if (serviceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.fenvetor.virginia.Radio132116.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING acts,
                // by stopping the spinner.
                PlaylistStatus status = (statusMessage != null) ? PlaylistStatus.valueOf(statusMessage) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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
     * Updates the player controls from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing some other playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows R.string.no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls syncPlayerUi, which also starts the one-second progress
                    // updates.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and is shown on the seek bar, when
                    // present, and as formatted text.
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes R.string.no_track; when the service is stopped and the title
                // shows something other than no_track, the new text is replaced by a blank.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; a missing message leaves it unchanged.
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
     * Syncs the cache states of the playlist's items in the background.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, because doInBackground and onPostExecute read the playlist
         * and services through it.
         */
        Radio132116 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChange = false;

            // Reconciles each playlist item's cache entry with the files on disk and, when the
            // audio service is connected, with what it is playing; anyChange records whether any
            // row needs redrawing.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, and the current-track updates below need isSamePlaylist anyway.
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean isCurrent = item.matches(current);

                        if (activity.audioCacheService.isInCache(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A pinned entry has its flag cleared when caching is disabled or its
                            // file is gone.
                            if (cacheItem.pinned) {
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(key, false);
                                    anyChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                anyChange = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED downloadable item that is not a live
                            // stream starts downloading; otherwise a PLAYING or STREAMING entry
                            // that is not the service's current track becomes STOPPED.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isSamePlaylist || !isCurrent)) {
                                activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                anyChange = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused.
                        if (isSamePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                                anyChange = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                anyChange = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded reconciliation
                    // runs; entries that already match are skipped with continue, and any other
                    // cached entry counts as a change.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;

                        if (activity.audioCacheService.isInCache(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(key, true);
                                } else {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChange = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return new Boolean(anyChange);
        }

        @Override
        protected void onPostExecute(Boolean anyChange) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && anyChange.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A service that is paused on this playlist starts the time blink right away.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            boolean serviceRunning =
                    (playlist != null) && (audioService != null );
            if (serviceRunning) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist without
                // auto-starting.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play is allowed while the service is stopped, or paused on a different
                // playlist; either request is consumed whether or not it plays.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else  if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache service switches to audio_cache.dat and then loads Radio132116_cache.dat.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132116_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending cache operation is dropped together with the connection.
            pendingCacheOp = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed time so that it blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the view when blinkOn is true and hides it otherwise, then flips
                // the flag, so successive ticks alternate.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void setAsSound(int position, final int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // set.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index gives a null item and the error toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Live streams cannot become a sound, and a ringtone is refused on a device
                // without a phone; any other item is sent to SetRingtoneService with its folder
                // and type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringId;
        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        // onCreateItemContextMenu stores the row position as the item id and the action as the
        // group id, so both are read back here; an id of -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: // Ringtone
                // When settings can be written, the sound goes through the storage permission
                // check; otherwise the write settings request comes first, and onActivityResult
                // resumes it.
                if (ringtoneAllowed ) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSIONS_REQUEST_TO_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_RINGTONE, position);
                    }
                }
                return true;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSIONS_REQUEST_TO_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSIONS_REQUEST_TO_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_TO_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            case 4: // Share
                // Shares the tapped row's text, or the app name when the row has no title and no
                // uri.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem exportItem = playlist.getItem(position);
                        if (exportItem != null) {
                            String exportText = buildNowPlayingText(exportItem);
                            if (exportText.length() == 0) {
                                exportText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, exportText);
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
                return true;
            case 6: // Track Info...
                // Storing the item and showing the progress dialog lets onPrepareDialog start the
                // lookup.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(ACTIVITY_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 15: // Play
                // Fall through
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem toastItem = playlist.getItem(position);
                    if ((toastItem != null) && toastItem.isDownloadable() && !toastItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep the autoplay and
                        // the playlist load PendingIntents distinct from earlier ones.
                        final int requestCode = RequestCodes.next();
                        final Playlist notificationPlaylist = playlist;
                        String notificationTitle = toastItem.title;

                        // The play intent carries the index, player type, playlist id, manager
                        // preference prefix, the title when set, and a PendingIntent that reloads
                        // Radio132116_playlist.json, so playback can start after the download
                        // completes.
                        final Intent intent2 =
                                new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        if (notificationPlaylist != null) {
                            intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", notificationPlaylist.id);
                        }
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132116_PlaylistManager.getPreferencesName());
                        if ((notificationTitle != null) && !notificationTitle.isEmpty()) {
                            intent2.putExtra("com.fenvetor.virginia.extra.TITLE", notificationTitle);
                        }

                        Intent loadIntent = Radio132116_PlaylistManager.createLoadIntent(this, "Radio132116_playlist.json");
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingAutoplay = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (pendingAutoplay != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the uri and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(toastItem.uri, false, true, pendingAutoplay);
                            } else {
                                final Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", toastItem.uri);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pendingAutoplay);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem toastItem = playlist.getItem(position);
                    if ((toastItem != null) && toastItem.isDownloadable() && !toastItem.type.isLiveStream()) {
                        // Downloads without autoplay, either through the bound cache service or
                        // through a DOWNLOAD intent with AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(toastItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", toastItem.uri);
                            downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13: // Cancel Download
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem toastItem = playlist.getItem(position);
                    if (toastItem != null) {
                        audioCacheService.cancelDownload(toastItem.uri);
                    }
                }
                return true;
            case 19: // Uncache and delete from device
                if (playlist != null) {
                    AudioItem toastItem = playlist.getItem(position);
                    if (toastItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(toastItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", toastItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            case 18: // Forget Resume Position
                // For the current track, the service is reset and the stored progress set to 0;
                // for other rows only the progress is cleared, and only when the cache service is
                // bound. The rows are redrawn after either.
                if ((audioService != null) && (playlist != null)) {
                    boolean togglePlayer = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        togglePlayer = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        togglePlayer = true;
                    }

                    if (togglePlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private void applySoundWithPermission(int requestCode, int position) {
        pendingSoundType = requestCode;
        pendingTrackIndex = position;
        // Without the storage permission, the user sees either a rationale dialog or the system
        // prompt, and the result comes back to onRequestPermissionsResult with the same code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingSoundType is used as the request code, so
                                    // the result maps back to the same sound kind.
                                    ActivityCompat.requestPermissions(
                                            Radio132116.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog){
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {

                // Just ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {

            // With the permission already granted, the code is mapped to its RingtoneManager type
            // and applied at once, then the pending request is cleared.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_TO_SET_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_TO_SET_NOTIFICATION_SOUND: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_TO_SET_ALARM_SOUND: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receive the permissions request result.
     * @param requestCode
     *            The request code.
     * @param permissions
     *            The requested permissions.
     * @param grantResults
     *            The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_TO_SET_RINGTONE: {
                // The index comes from pendingTrackIndex, stored before the prompt; only a granted
                // first result sets the sound.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_TO_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_TO_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The pending values are cleared after every result, including codes passed to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Continues setting a sound after the user returned from the system's
     * write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes only when settings are now writable and both pending values were kept;
        // applySoundWithPermission may still ask for the storage permission.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    applySoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No entries are added without a playlist or for an invalid index.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            // Each entry uses the row position as its item id and a group id that
            // onContextItemSelected switches on; group 6 opens Track Info.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, matching the check in setAsSound.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void applyToolbarTheme(int swatchPrimaryColor) {
        // Passing -1 takes the text color from the toolbar theme, when one is set; any other value
        // is used as the text color directly.
        if (swatchPrimaryColor == -1) {
            int primaryId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryId));
            }
        } else {
            textColor = swatchPrimaryColor;
        }
        // The accent starts as the text color and is replaced by the theme's tint for it when a
        // toolbar theme exists.
        accentColor = textColor;
        int primaryId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (primaryId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, primaryId), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN recolors the icon shapes to the text color while keeping their transparency.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchPrimaryColor) {
        // A primary color of -1 leaves the controls background unchanged; the text colors are
        // refreshed from the swatch either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout textColorView = (LinearLayout) findViewById(R.id.music_controls);
            if (textColorView != null) {
                textColorView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchPrimaryColor);
    }
}
