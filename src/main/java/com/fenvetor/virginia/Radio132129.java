/*
 * Runs a radio playlist screen: it shows a Playlist in a RecyclerView, drives playback through a
 * bound AudioService, and reacts to local broadcasts from that service, from
 * Radio132129_PlaylistManager and from SetRingtoneService. The playlist is either built straight
 * from the Radio132129_track_* resource arrays or obtained from the manager service, which loads
 * Radio132129_playlist.json or expands the arrays and answers with broadcasts that
 * PlaylistManagerReceiver turns into the current playlist. onStart binds the audio service and
 * registers the receivers, and onStop saves the playlist and undoes both. The service connection
 * and refreshPlaylistView each reconcile the activity's playlist with the service's and consume
 * any pending auto-play. Track info is fetched behind progress dialog 3 by a background task and
 * shown in dialog 2, while sound entries pass the write-settings and storage permission steps
 * before SetRingtoneService is started.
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

import java.io.File;
import java.io.IOException;

public class Radio132129 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Content background color from onToolbarSwatchReady, painted onto the music controls bar; it
     * is only replaced by a swatch value other than -1.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" so onCreate can show it again, and compared with the no_track string to decide
     * when a stopped player clears the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so every use checks
     * it for null; after onServiceDisconnected it still refers to the old service object.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered with localBroadcastManager: onStart registers only when it
     * is null and onStop unregisters and nulls it, so repeated starts never register twice.
     * setRingtoneReceiver and playlistManagerReceiver follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Null until cacheServiceConnection connects; the download and delete handlers then fall back
     * to starting AudioCacheService with an intent, while cancel and progress reset skip the work.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained early in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation; onStop cancels it and its onPostExecute skips the redraw
     * once cancelled.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info scroll view: captured in onSaveInstanceState, restored in
     * onCreate, applied by a posted scrollTo in onPrepareDialog and reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;

    /**
     * Texts that dialog 2 shows, one section each; setTrackInfo fills them, onSaveInstanceState
     * keeps them, and a null or empty value hides the matching heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being looked up: set before showDialog(3), read by onPrepareDialog to
     * start the lookup, cleared when the result is shown or the progress dialog is cancelled, and
     * saved as "GettingTrackInfo" so a recreated activity still knows it.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task; cancelled with interruption when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Compared with stream uris by hasNewBadHtml, so a live stream whose uri equals it skips the
     * network lookup. Volatile, so a write from any thread is seen by the UI thread; saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable; the playlist then
     * comes from the manager service, is saved in onStop, reloaded in onRestart and kept under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set only on a first creation that did not come from a notification; the first of
     * onServiceConnected and refreshPlaylistView to see both a playlist and the service tries
     * track 0 and clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    /**
     * Created in onCreate; its adapter is attached only once refreshPlaylistView runs with a
     * playlist, so getAdapter() can return null before then.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry while the menu shows it, null otherwise; startRefreshAnimation needs
     * it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation requested while refreshMenuItem was null; onCreateOptionsMenu
     * starts it once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh entry; it is set whenever the playlist turns out
     * to be expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is up; its OK button and cancel clear it. onCreate uses it, together
     * with a pending lookup, to ask the manager for the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; manager broadcasts replace it, and onServiceConnected swaps in the
     * service's own instance when isSameAs matches, so the adapter and the service can share one
     * object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader mediaQueue;

    /**
     * Looked up lazily and nulled in onStop; the progress code updates only the time text while it
     * is null.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * Cached title view; playTrack and onStop set it to null, which makes the next
     * updatePlayerState read the now-playing text again, since that method sets the title only
     * while this is null.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    int appThemeColor = -1;

    /**
     * Permission flow state: the sound type (1 ringtone, 2 notification, 3 alarm) and playlist
     * position waiting for permission, -1 when nothing waits. They survive the permission dialog
     * and the system settings screen, and every ending path resets both.
     */
    private int pendingPermissionType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of one still on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Starting values are replaced by applyToolbarTheme, which onCreate calls with -1.
     */
    private int themeColor = -536870913;

    private int tintColor = -536870913;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from a bindService
     * call until onStop. onStart binds only when both are false and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu: each gates both the menu entry in
     * onCreateItemContextMenu and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When false, the share entry is removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink tick applies; flipped after every tick so the time alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that constructs the activity, the main thread, so work posted from
     * showTrackInfoDialog and onPrepareDialog runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Position from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means none. It takes priority over autoPlayPending and is cleared once tried.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the binder's serviceRef; the null checks below
            // guard the case where it yields nothing.
            Radio132129.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio132129.this.serviceBound = true;
            Radio132129.isProgressEnabled();
            // Refresh the controls now that the service can be asked; before a connection
            // updatePlayerState changes nothing.
            Radio132129.this.updatePlayerState();
            // A service already paused on this playlist makes the time text blink, as a Paused
            // broadcast would.
            if (Radio132129.this.audioService != null && Radio132129.this.isPlaylistPlaying()
                    && Radio132129.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio132129.this.startBlinking();
            }
            // Reconcile playlists: when the service holds an equivalent non-empty playlist the
            // activity adopts the service's instance, so both see the same current index and
            // state; when the service holds none it gets the activity's. A different non-empty
            // playlist in the service is left alone.
            if (Radio132129.this.playlist != null && Radio132129.this.audioService != null) {
                Playlist servicePlaylist = Radio132129.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio132129.this.playlist.isSameAs(servicePlaylist)) {
                        Radio132129.this.playlist = servicePlaylist;
                        // 3 is the same value this activity puts in every PLAYER_TYPE extra;
                        // isCacheEnabled returns false, so auto-start stays off.
                        Radio132129.this.audioService.playerType = 3;
                        Radio132129.this.audioService.setAutoStart(Radio132129.isCacheEnabled());
                        Radio132129.isCacheEnabled();
                        // The adapter exists only if refreshPlaylistView has already run; it is
                        // pointed at the adopted instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio132129.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio132129.this.audioService.setPlaylist(Radio132129.this.playlist);
                    Radio132129.this.audioService.playerType = 3;
                    Radio132129.this.audioService.setAutoStart(Radio132129.isCacheEnabled());
                }
                Radio132129.isCacheEnabled();
                boolean isSame = Radio132129.this.playlist.isSameAs(Radio132129.this.audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist. Example: service paused on this same playlist gives false, so the
                // user's paused track is not replaced.
                boolean canAutoPlay = Radio132129.this.audioService.isStopped()
                        || Radio132129.this.audioService.isPaused() && !isSame;
                // An explicit start index wins over autoPlayPending; both are cleared whether or
                // not playback started, so auto-play is tried only once.
                if (Radio132129.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Radio132129.this.playTrack(Radio132129.this.autoPlayTrackIndex);
                    }
                    Radio132129.this.autoPlayTrackIndex = -1;
                    Radio132129.this.autoPlayPending = false;
                    return;
                }
                if (Radio132129.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio132129.this.playTrack(0);
                    }
                    Radio132129.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks
            // still pass.
            Radio132129.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio132129.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio132129.this.cacheServiceBound = true;
            Radio132129.this.audioCacheService.switchCache("audio_cache.dat");
            Radio132129.this.audioCacheService.loadIfNotMissing("Radio132129_cache.dat");
            Radio132129.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops mediaQueue.
            Radio132129.this.cacheServiceBound = false;
            Radio132129.this.mediaQueue = null;
            Radio132129.isCacheEnabled();
        }
    };

    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio132129.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE; invisible keeps the text's space, so
                // the layout does not jump while the time blinks. Nothing happens before the time
                // view has been looked up.
                if (Radio132129.this.blinkVisible) {
                    view = Radio132129.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio132129.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio132129.this.blinkVisible = !Radio132129.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Self-rescheduling progress loop: each run shows the position and posts itself again
            // after one second only while the service is playing, so it ends on its own after a
            // pause or stop; updatePlayerState restarts it.
            if (Radio132129.this.audioService != null) {
                if (Radio132129.this.seekBar != null) {
                    int position = Radio132129.this.audioService.getPosition();
                    // -1 means the service has no position: the bar is given -1 and the time reads
                    // 0:00.
                    if (position != -1) {
                        Radio132129.this.seekBar.setProgress(position);
                        Radio132129.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio132129.this.seekBar.setProgress(position);
                        Radio132129.this.setTimeText("0:00");
                    }
                    if (Radio132129.this.audioService.isPlaying()) {
                        Radio132129.this.seekBar.postDelayed(Radio132129.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                Radio132129.isProgressEnabled();
                int position = Radio132129.this.audioService.getPosition();
                if (position != -1) {
                    Radio132129.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio132129.this.setTimeText("0:00");
                }
                if (Radio132129.this.audioService.isPlaying()) {
                    Radio132129.this.timeCurrentView.postDelayed(Radio132129.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for item. Title "Song", artist "Band", album "Live" and year "1999"
     * give "Song (Band, Live, 1999)". Artist and year only give "Song (Band, 1999)"; title only
     * gives "Song". A shareable uri is appended after a space. With no title the uri alone is
     * used, and with neither the text is empty. A non-empty text is wrapped in listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // details grows as "title (" plus the present fields joined by ", "; the
                    // closing parenthesis is added once after the branches.
                    String details = title + " (";
                    StringBuilder builder;
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            builder = new StringBuilder();
                            details = builder.append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a shareable uri follows after one space; an item
                // without a shareable uri is shared by its text alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // listening_to is a format string that takes the built text as its argument; empty text
        // returns "" so callers can substitute their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setRingtoneWithPermission(int type, int index) {
        // The pending pair is stored first so the dialog buttons and onRequestPermissionsResult
        // can find the request again.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage may be written; any
        // other value starts a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK in a confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button: the request is dropped.
                            case -2:
                                Radio132129.this.pendingPermissionType = -1;
                                Radio132129.this.pendingTrackIndex = -1;
                                return;
                            // -1 is the positive button: the request code is the pending type, so
                            // onRequestPermissionsResult maps 1, 2 and 3 back to a sound kind.
                            case -1:
                                ActivityCompat.requestPermissions(Radio132129.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio132129.this.pendingPermissionType);
                                return;
                            default:
                                Radio132129.this.pendingPermissionType = -1;
                                Radio132129.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio132129.this.pendingPermissionType = -1;
                        Radio132129.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out at once, with the type as request code; the
            // pending pair stays set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is held: types 1 and 2 keep their value as the sound kind and type 3 becomes
        // kind 4, the alarm kind getRingtoneTypeName expects. Any other type does nothing.
        switch (type) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        // The request is finished either way, so the pending pair is reset.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load Radio132129_playlist.json with the caller's maximum age in
        // milliseconds; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132129.PlaylistManager.action.LOAD", null, this,
                Radio132129_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132129_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is marked done at once on the calling thread; the dialog work is posted to
        // the handler so it runs on the UI thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed so it is rebuilt next time; the fields are filled before
                    // dialog 2 is shown because onPrepareDialog reads them.
                    Radio132129.this.removeDialog(3);
                    Radio132129.this.setTrackInfo(item, info);
                    Radio132129.this.trackInfoScrollY = 0;
                    Radio132129.this.showingTrackInfo = true;
                    Radio132129.this.showDialog(2);
                    Radio132129.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result shows: no task runs and no item waits. */
    void saveCheckBoxIds() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackType() {
        trackInfoScrollY = 0;
    }

    /** Nothing else is to be done before the track info dialog shows. */
    void clearPendingActions() {
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both the activity's playlist and the service's, which may be the same
        // object, then written to the audio preferences where getPlaylistMode reads it back on
        // later launches.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        // Options menu callers pass null, so only the shuffle and repeat indicators show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, the local playlist gets the field directly,
        // and the mode name is stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
        // stream data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: item "Radio X"
            // with song "Tune" gives "Radio X", two line separators, "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // status 0 reads as offline; any other value reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without stream data the title is the item title and the stream section stays empty,
            // which hides it in the dialog.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so dialog 2 hides those sections for
        // freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to confirmListener, which tells them apart by which: -1 for OK and -2
        // for Cancel. cancelListener covers back or a touch outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows,
        // so playback of another list never shows pause here. 8 is View.GONE and 0 View.VISIBLE.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service builds; CacheSyncTask uses it to decide whether a cache entry is still
        // backed by a file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean hasNewBadHtml(String html) {
        // True when html is non-null and differs from lastBadHtml; while lastBadHtml is null any
        // non-null value counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // The pending pair outlives the trip to system settings; onActivityResult picks it up by
        // request code 50.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio132129.this.pendingPermissionType = -1;
                        Radio132129.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        {
                            // Opens the system page where the user lets this package change system
                            // settings; the result comes back to onActivityResult under 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                            Radio132129.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio132129.this.pendingPermissionType = -1;
                        Radio132129.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio132129.this.pendingPermissionType = -1;
                Radio132129.this.pendingTrackIndex = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while carrying over where the service is; with no
        // service playlist it is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the activity's but is the same list
                // as newPlaylist, the current index is carried over; a different list in the
                // service is left untouched and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise that item is looked up in newPlaylist, first as an
                    // object and then by uri. Example: service index -1 with its current item at
                    // index 2 of newPlaylist gives current index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside newPlaylist, such as -1 from a failed lookup, leaves its
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service so newPlaylist reflects it before
                // it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and LENGTH_SHORT (0); later messages reuse it.
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private void applyToolbarTheme(int color) {
        // -1 means no color was given: the text color of the toolbar_theme attribute's theme is
        // used, and without that attribute themeColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The tint starts as the theme color and is derived from the toolbar theme when that
        // attribute exists.
        tintColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // SRC_IN keeps each icon's shape and paints it in themeColor; the title and time texts get
        // the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid position and a non-live item;
        // each failure shows its own long toast (1 is LENGTH_LONG) and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for every sound kind.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    // isNotGsmPhone is false only when the TelephonyManager reports phone type 0
                    // (PHONE_TYPE_NONE), so such devices cannot set a ringtone; notification and
                    // alarm sounds are not affected.
                    if (!isNotGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // SetRingtoneService does the work; its outcome comes back as RINGTONE_SET or
                    // ERROR broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                1).show();
    }

    private void setTimeText(String text) {
        // Looks the view up lazily and does nothing if the layout lacks it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the adapter check, so even an index without an item
            // moves the playlist's current position.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at index and the service object
        // exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play intent is sent with startService, so the service keeps playing as a started
            // service after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlayerState read the now-playing text again.
            trackTitleView = null;
            // Without a live binding the same intent is used to bind again; updatePlayerState then
            // runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlayerState();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when there is no view, so the text is saved and restored with
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always false, so every setAutoStart call that passes it turns auto-start off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Loaded and expanded playlists always start with repeat OFF, whatever setRepeatMode stored.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int type) {
        int nameResId;
        // Kinds 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types; any
        // other kind, such as the menu's 3, throws IllegalArgumentException, so callers map 3 to 4
        // first.
        if (type != 4) {
            switch (type) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager service.
        Intent intent = new Intent("com.fenvetor.virginia.Radio132129.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132129_PlaylistManager.class);
        // An empty playlist shell with folder, source, stored shuffle mode, repeat OFF and this
        // class name as id is given to the manager first; the EXPAND intent carries only the
        // resource ids and the file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132129/radio_playlist_516165_504518_132129";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio132129_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132129_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132129_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132129_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132129_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132129_playlist.json");
        // The manager is asked to save the expanded list itself; the PLAYLIST_EXPANDED handler
        // does not save it again.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Nothing happens before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call with this activity as click and
            // context-menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132129));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row that savePlaybackState stored, 0 if none was
        // saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as onServiceConnected: an explicit index first, then track 0, each
        // only when the service is stopped or paused on another playlist. Whichever of the two
        // runs first with both playlist and service consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With nothing pending the flags stay as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Opens a preferences file by fixed name, unlike getPreferences, which is tied to this
        // activity's class; shuffle and repeat modes are kept here.
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name wins, and Enum.valueOf throws IllegalArgumentException for a name not in
        // ShuffleMode. Without one the playlist's mode, then the service's, then SEQUENTIAL is
        // used.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as in an empty list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current track are stored only with a playlist; listIndex is
                    // written whenever a layout manager exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one, whatever its play state;
        // the broadcast handlers and controls use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            // Forces the time visible so a stop between ticks cannot leave it hidden.
            timeCurrentView.setVisibility(0);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 changing system settings needs the user's grant, checked with
        // Settings.System.canWrite; older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // True without a TelephonyManager or with any phone type other than 0 (PHONE_TYPE_NONE).
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        boolean pending;
        // With the menu item present its icon is replaced by the indeterminate progress view;
        // otherwise the request is parked in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A null action view brings back the item's icon; any parked request is dropped too.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void updatePlayerState() {
        // Only touches the controls while the service holds this playlist, so another list's
        // playback is not shown here.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is read from the service only while trackTitleView is null.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single progress loop when this runs
                    // repeatedly, such as on each Playing broadcast.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132129.PlaylistManager.action.SAVE", null, this,
                Radio132129_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132129_playlist.json");
        // The playlist itself reaches the manager through setCurrentPlaylist before the SAVE
        // intent, which carries only the file name.
        Radio132129_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNotGsmPhone, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132129_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings page;
        // the result code is not checked, only whether writing is now allowed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Resumes with the storage step, which may still ask for storage permission.
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and plays its current index,
                // or 0 without a playlist; with no service object the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as intents, whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // While the service holds this playlist it moves the track; otherwise only the
                    // playlist's current index moves and the list is redrawn, without starting
                    // playback.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, so it flips what the preferences hold even
                    // when the playlist's own field differs.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each;
                    // without a playlist the current mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the row position set when the menu was built; -1 goes to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, the track info entry, is handled after this branch; every other group goes
            // through the switch.
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                groups: switch (groupId) {
                    case 1:
                        // With settings permission the storage step follows at once; otherwise the
                        // system settings page comes first and onActivityResult resumes the
                        // request.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled entry falls out of the switch and is still reported as
                        // handled.
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    // An item with no title and no uri yields empty text, so the
                                    // app name is shared instead.
                                    String text = buildListeningText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appThemeColor))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, 1).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            // Groups 11 to 19 act on the cache and playback of one
                                            // row; 11 downloads the file with a PendingIntent that
                                            // plays this row. Each PendingIntent gets its own
                                            // request code, since PendingIntent matching ignores
                                            // extras and a shared code could return an earlier one
                                            // with old extras.
                                            int requestCode = RequestCodes.next();
                                            Playlist current = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                                            if (current != null) {
                                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID",
                                                        current.id);
                                            }
                                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio132129_PlaylistManager.getPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                                            }
                                            // A PendingIntent that loads Radio132129_playlist.json
                                            // travels inside the play intent.
                                            Intent loadIntent = Radio132129_PlaylistManager.createLoadIntent(this,
                                                    "Radio132129_playlist.json");
                                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service downloads directly;
                                                // otherwise a DOWNLOAD intent with AUTOPLAY true and
                                                // the same PendingIntent starts AudioCacheService.
                                                if (audioCacheService != null) {
                                                    audioCacheService.downloadFile(selected.uri, false, true, service);
                                                    // break leaves only the inner switch, so the code
                                                    // after it returns true.
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            // 12 downloads without playing; the fallback intent
                                            // sets AUTOPLAY false.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // 13 cancels a download and needs the bound cache service;
                                    // there is no intent fallback.
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    // 14 and 15 both play the row.
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // 16 and 17 pause or stop only when the row is the current
                                    // track of this playlist in the service; otherwise the request
                                    // is ignored.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        // 18 resets playback of the row: the service resets when
                                        // the row is the current track, and the cached progress
                                        // for the row's uri goes to 0 when the cache service is
                                        // bound; the list is redrawn after either.
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoStart(false);
                                            audioService.reset();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            }
                                            handled = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                            handled = true;
                                        }
                                        if (handled) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            // 19 deletes the cached copy, directly or through a
                                            // DELETE intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCached(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    // Unknown groups go to the superclass.
                                    return super.onContextItemSelected(item);
                            }
                            // Groups that break out of the inner switch end here and count as
                            // handled.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    // The item is stashed and dialog 3 shown; onPrepareDialog starts the lookup
                    // for it.
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            // Every group except the superclass cases reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132129_activity_title);
        // The controls stub is filled with radio_controls; -1 (View.NO_ID) lets the inflated root
        // keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // Buttons are found after inflation so their clicks reach onClick.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only while still -1, from AppInfo.getAppNameResId; the share fallbacks hand
        // the value to AppInfo.getAppName.
        if (appThemeColor == -1) {
            appThemeColor = AppInfo.getAppNameResId(this);
        }
        boolean autoPlay = false;
        boolean restoringTrackInfo;
        // After recreation, the dialog and lookup state, the track info texts, the title and the
        // menu flags come back from the keys onSaveInstanceState wrote.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress also counts as restoring track info, which decides the max age
            // chosen below.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is taken only on first creation, so a recreation does not start
            // the track again.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // autoPlay is always false here, so auto-play is pending only on a first creation that did
        // not come from a notification.
        autoPlayPending = bundle == null && !fromNotification ? true : autoPlay;
        // When the manager is not already loading, either it is asked for the saved playlist
        // (expandable arrays) or the playlist is built here from the resource arrays and shown at
        // once.
        if (!Radio132129_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132129_track_types,
                    R.array.Radio132129_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; with track info open or pending the max age is 0.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132129/radio_playlist_516165_504518_132129";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio132129_track_files,
                        R.array.Radio132129_track_titles,
                        R.array.Radio132129_track_descriptions,
                        R.array.Radio132129_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle mode is used, while repeat always starts OFF.
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, as across a recreation, and its broadcast will deliver
            // the playlist; only a first creation recomputes the flags a bundle would otherwise
            // supply.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132129_track_types,
                        R.array.Radio132129_track_files);
            }
            // A running expansion shows the refresh spinner again.
            if (Radio132129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 lets applyToolbarTheme take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it on every show
                // and onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so the dialog is not saved as
                        // open after it closes.
                        Radio132129.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio132129.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    // Indeterminate progress while the lookup runs; the lookup itself starts in
                    // onPrepareDialog.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling interrupts the task and removes the dialog, so showing it
                            // again builds a new one; with no task set nothing happens here.
                            if (Radio132129.this.metadataTask != null) {
                                Radio132129.this.metadataTask.cancel(true);
                                Radio132129.this.metadataTask = null;
                                Radio132129.this.pendingTrackItem = null;
                                Radio132129.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needed; a spinner parked in progressPending starts now
        // that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled with interruption and the pending item and service references
        // are dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The list position and state are saved before the playlist is rebuilt, so
                    // refreshPlaylistView can scroll back to them.
                    savePlaybackState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share prefers the service's now-playing text, skipping the no_track
                    // placeholder, and appends the current item's uri when shareable; without a
                    // track it builds the text from the playlist's current item.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                    // Empty text falls back to listening_to with the app name.
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appThemeColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle entries apply the mode but report not handled, so the superclass also
                // sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Stop counts as handled even without a service object.
                handled = true;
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
        // Saves list position, player state and current track each time the activity leaves the
        // foreground.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title is replaced by track_has_no_title.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows heading, divider
                // and text when its value is non-empty and sets all three to GONE (8) otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        // The scroll is posted so it runs after the new text is laid out; only a
                        // dialog with a description restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio132129.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem; with no item an error runnable is
            // posted instead.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried with StreamInfoTask unless their uri equals
                    // lastBadHtml, in which case the dialog shows at once with empty stream data.
                    if (hasNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        Radio132129ResultListener observer = new Radio132129ResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(observer);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                Radio132129TrackInfoCallback observer = new Radio132129TrackInfoCallback(this, item);
                // Asset items are read from the app's assets at folder/uri, using the playlist's
                // folder or the default one; an empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(observer);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder
                                : "Radio132129/radio_playlist_516165_504518_132129";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio132129TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is looked up by its uri in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(observer);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio132129ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types setRingtoneWithPermission used, and type 3
        // becomes kind 4. A denial or an empty grantResults, as after an interrupted request, does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is reset for every result, including codes handled by the superclass.
        pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists come back through the manager: an EXPANDED status rebuilds
        // from the arrays, a SAVED status loads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132129_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys match those onCreate reads back.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and written only while dialog 2 is open.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; flag 1 is BIND_AUTO_CREATE, which creates
        // the service if needed. serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        // Receivers are registered with the local broadcast manager, so they only see broadcasts
        // sent within this app.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Without a connection yet this does nothing; onServiceConnected repeats it.
        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving.
        if (playlistExpandable && !Radio132129_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that was requested is unbound, connected or not. The audioService reference
        // stays until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int contentBackgroundColor, int appBarBackgroundColor) {
        // -1 means no content color, leaving the controls background as it is; the app bar color
        // always goes to applyToolbarTheme, where -1 again means the theme default.
        if (contentBackgroundColor != -1) {
            toolbarColor = contentBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(appBarBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recognises success and error broadcasts from SetRingtoneService but changes nothing
            // on either.
            String action = intent.getAction();
            if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED install the new playlist, NOT_LOADED falls back to expanding the
            // arrays, and an ERROR status stops the spinner for a failed expansion.
            boolean loaded = "com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before the playlist is replaced: the service is updated if it has no
                // playlist or holds one that isSameAs the activity's old playlist.
                if (Radio132129.this.audioService != null
                        && (Radio132129.this.audioService.getPlaylist() == null
                        || Radio132129.this.audioService.getPlaylist().isSameAs(Radio132129.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Radio132129.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio132129.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio132129_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio132129.this.playlist = loadedPlaylist;
                    // Repeat is forced to OFF and shuffle to the stored mode on every loaded list.
                    Radio132129.this.playlist.repeatMode = repeatMode;
                    Radio132129.this.playlist.shuffleMode = shuffleMode;
                    // Order: sync the service, rebuild the list, write the list back to its file,
                    // then refresh the controls.
                    Radio132129.this.syncServicePlaylist(Radio132129.this.playlist);
                    Radio132129.this.refreshPlaylistView();
                    Radio132129.this.savePlaylist();
                    if (updateService) {
                        Radio132129.this.audioService.setPlaylist(Radio132129.this.playlist);
                        Radio132129.this.audioService.playerType = 3;
                    }
                    Radio132129.isSeekEnabled();
                    Radio132129.isProgressEnabled();
                    Radio132129.this.updatePlayerState();
                    // A service already paused on this list starts the blinking.
                    if (Radio132129.this.audioService != null && Radio132129.this.isPlaylistPlaying()
                            && Radio132129.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio132129.this.startBlinking();
                    }
                    Radio132129.isCacheEnabled();
                }
                return;
            }
            if ("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                Radio132129.this.expandPlaylist();
                return;
            }
            if ("com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio132129.this.audioService != null
                        && (Radio132129.this.audioService.getPlaylist() == null
                        || Radio132129.this.audioService.getPlaylist().isSameAs(Radio132129.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Radio132129.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio132129.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio132129_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio132129.this.playlist = expandedPlaylist;
                    Radio132129.this.playlist.repeatMode = repeatMode;
                    Radio132129.this.playlist.shuffleMode = shuffleMode;
                    Radio132129.this.syncServicePlaylist(Radio132129.this.playlist);
                    Radio132129.this.refreshPlaylistView();
                    if (updateService) {
                        Radio132129.this.audioService.setPlaylist(Radio132129.this.playlist);
                        Radio132129.this.audioService.playerType = 3;
                    }
                    Radio132129.isCacheEnabled();
                }
                // The spinner stops even when the manager produced no playlist.
                Radio132129.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no reaction; only ERROR is inspected.
            if (!"com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.virginia.Radio132129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name;
                    // only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio132129.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes no action on the broadcast.
            Radio132129.isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored.
            if (!Radio132129.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                // STATE carries an AudioService.PlaybackState name; valueOf throws when it is null
                // or unknown.
                String state = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button ahead of playback and
                    // zeroes the progress.
                    case Preparing:
                        if (Radio132129.this.audioService != null) {
                            Radio132129.this.setTrackTitle(Radio132129.this.audioService.getNowPlayingText());
                        }
                        Radio132129.this.updatePlayPauseButtons(true);
                        Radio132129.this.stopBlinking();
                        if (Radio132129.this.seekBar != null) {
                            Radio132129.this.seekBar.setProgress(0);
                        }
                        Radio132129.this.setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it shows no_track, so that placeholder
                    // stays.
                    case Stopped:
                        Radio132129.this.resetProgress();
                        Radio132129.this.updatePlayPauseButtons(false);
                        Radio132129.this.stopBlinking();
                        if (Radio132129.this.statusText != null
                                && !Radio132129.this.statusText.equals(Radio132129.this.getString(R.string.no_track))) {
                            Radio132129.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            Radio132129.isSeekEnabled();
                            Radio132129.isProgressEnabled();
                            // Playing restarts the progress loop through updatePlayerState.
                            Radio132129.this.updatePlayerState();
                            Radio132129.this.updatePlayPauseButtons(true);
                            Radio132129.this.stopBlinking();
                            break;
                        }
                    case Paused:
                        Radio132129.this.updatePlayPauseButtons(false);
                        Radio132129.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row can show its state.
                RecyclerView.Adapter adapter = Radio132129.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the bar and time to SEEK_POSITION, 0 if absent.
            if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio132129.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    Radio132129.this.seekBar.setProgress(position);
                    Radio132129.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                Radio132129.isProgressEnabled();
                int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                Radio132129.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio132129.isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text while stopped blanks the title unless
                // it already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio132129.this.audioService != null
                            && Radio132129.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio132129.this.statusText != null
                            && !Radio132129.this.statusText.equals(Radio132129.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio132129.this.getString(R.string.no_track);
                }
                Radio132129.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED changes nothing here; an ERROR shows its message in the title.
            if (!"com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio132129.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Radio132129 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Works only with a playlist and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service, playback state is also mirrored into the cache entries;
                // without it only the file checks run.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist items are compared with an empty item and no item is
                    // treated as current, so any PLAYING or STREAMING entry is stopped.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled per item, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading; this alone does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the active playlist takes STREAMING, PLAYING or
                            // PAUSED from the service; when the service is neither playing nor
                            // paused the item is left as it is.
                            if (isActivePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only pins and downloaded files are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result says whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
