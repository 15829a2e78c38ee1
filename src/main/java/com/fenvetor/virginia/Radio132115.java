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
 * Acts as click listener for the control bar buttons and as row click and context menu listener
 * for the PlaylistAdapter that updateAdapter creates, with this activity passed for each of those
 * roles.
 */
public class Radio132115 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Because the field is static, one ParentChecker is shared by every instance of this activity;
     * isParentReachable asks it with the current activity and the name material.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132115_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions pass it to
     * AppInfo.getAppName when they have no track text to share.
     */
    int defaultTitleId = -1;

    /**
     * Scroll offset of the info dialog's ScrollView: written by onSaveInstanceState while the
     * dialog shows, restored in onCreate, applied by onPrepareDialog after layout, and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog's sections; a null or empty value hides its section. Each is
     * saved under a TrackInfo key and restored in onCreate so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info lookup is running. Non-null means a lookup is pending: it is saved as
     * GettingTrackInfo and, on restore, makes onCreate load an expandable list with a max age of
     * 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so canceling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * View of dialog 2, replaced each time onCreateDialog inflates it; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the user presses OK or cancels it;
     * saved as ShowingTrackInfo and restored in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the stream lookup and
     * shows empty stream info. Being volatile, a write on one thread is seen by reads on any
     * other.
     */
    volatile String lastBadHtml;

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * onCreate then inflates the radio controls into the music_controls stub inside this layout.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * playlistExpandable tells whether the list comes through the playlist manager rather than
     * straight from resources; it keeps the refresh item, makes onRestart reload and onStop save.
     * autoPlayPending asks for the first track to play once, and is cleared by onServiceConnected
     * or updateAdapter, whichever first runs with both a list and a bound service.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean instanceRetained;
    /**
     * Track to start once the service is available, taken from the AutoPlayTrack extra only on a
     * fresh start; -1 means none. When both are set it wins over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Dark vibrant color from the toolbar swatch, used as the control bar background.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * StatusText and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null before the menu is built and when refreshNeeded is false, because
     * the item is then removed.
     */
    private MenuItem refreshItem;
    /**
     * refreshSpinning remembers a spin request made while refreshItem was null, so
     * onCreateOptionsMenu can start it later; refreshNeeded decides whether the refresh item stays
     * in the menu. Both survive recreation through the saved state.
     */
    private boolean refreshSpinning, refreshNeeded;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, which lets those methods skip work already done.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager, obtained in onCreate so that onStart can register the receivers on
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * List shown by the adapter. It can be replaced by a list loaded or expanded by the manager,
     * or by the service's own list in onServiceConnected; comparisons with the service's list go
     * through isSameAs.
     */
    private Playlist playlist;
    /**
     * Control views are looked up lazily with findViewById; trackTitleView and seekBar are dropped
     * in onStop so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Request code and track index of a ringtone, notification or alarm request that waits on a
     * permission dialog or the write-settings screen; -1 in both means nothing is pending. Every
     * outcome of those dialogs resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so every message updates that same Toast rather than
     * creating another.
     */
    private Toast toast = null;

    /**
     * Both are overwritten by applyColorScheme; primaryColor tints the control bar icons and
     * texts, and toolbarColor is derived from it.
     */
    private int primaryColor = -536870913, toolbarColor = -536870913;

    /**
     * serviceBound is true only while connected. bindRequested is set as soon as bindService is
     * called, before the connection arrives, so onStart does not bind twice and onStop still
     * unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * With these values the ringtone, notification and alarm entries are not added to the context
     * menu and their handlers return without action, while sharing is offered; shareMenuVisible
     * keeps the share item as an always-shown toolbar action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the time blink; the blinker runnable flips it on each run.
     */
    private boolean blinkOn = false;

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity,
     * the main thread; the track info path uses it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * Binding callbacks for AudioService; the same connection object is used for every bindService
     * and unbindService call in this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service comes from a reference held in the binder; if get() yields null, the
            // null checks on audioService below keep the rest of this method from using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the control bar first, which does nothing unless the service already plays
            // this activity's list.
            refreshPlayback();

            // A paused track of this list makes the elapsed time blink, as the Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already plays a matching list, the activity adopts the
                    // service's object so both sides work on one list, and points the adapter at
                    // it.
                    if (playlist.isSameAs(serviceList)) {
                        // Current playlist already in service: switch to it.
                        playlist = serviceList;
                        // 3 is the player type set whenever this activity gives the service a
                        // list, and is also sent as the PLAYER_TYPE extra in the play and start
                        // intents.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service does not have a playlist: send it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay runs only when the service is stopped, or paused on a different list.
                // Example: a service paused on this same list gives false, so the paused track
                // stays paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The flags are cleared whether or not a track started, so this pending autoplay
                // is attempted only once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop still
            // unbinds when bindRequested is set.
            serviceBound = false;
        }
    };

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
     * Runs the ringtone, notification or alarm request once storage write permission is held.
     * Without it, the request waits in the pending fields while either a rationale dialog or the
     * system prompt runs; the prompt's answer reaches onRequestPermissionsResult under the same
     * request code.
     */
    private void requestSetAudio(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user first
        // sees an explanation and only OK asks again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, so the
                                        // permission result arrives under the code stored when the
                                        // dialog opened.
                                        ActivityCompat.requestPermissions(Radio132115.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through...
                                    default:
                                        // Cancel, or any other button, abandons the request
                                        // without asking for the permission.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new Dialog.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale to show, the system prompt is requested directly with the
                // caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held: the request code maps to its RingtoneManager type and runs
            // at once. Codes other than the three run nothing but still clear the pending fields.
            switch (requestCode) {
                case SET_RINGTONE: performSetAudio(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case SET_NOTIFICATION_SOUND: performSetAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case SET_ALARM_SOUND: performSetAudio(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, sending maxAgeMilliseconds as
     * the maximum age extra; onCreate passes 0 while track info is pending and 86400000, that is
     * 24 hours, otherwise, and onRestart passes 24 hours. The outcome comes back as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132115.PlaylistManager.action.LOAD", null, this, Radio132115_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132115_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the current track index if the service plays a matching list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing is sent without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is remapped only when the service's list is not the very same object
                // as the old local list. When it is, the new list keeps whatever index
                // it came with.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service plays some other list, the method returns here without
                    // handing over the new one, so the service keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Set the index in the new list to the index of the item that would play.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the one it is
                    // playing; otherwise the playing item is searched in the new list, first with
                    // indexOf and then by uri. Example: the service plays its index 4 and the new
                    // list holds that item at 2, so playIndex becomes 2. No playing item gives -1.
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's index as
                    // it came.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // Set the playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both when the service had no list and when the lists matched; the service
            // then holds the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED replace the local list with the
     * manager's current one, NOT_LOADED falls back to expanding from resources, and an ERROR for
     * an expand stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean play = false;
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local list: play is true when the service has no list or plays the
                // one being replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    play = true;
                }
                // A loaded list starts with repeat off and with the shuffle mode from
                // currentShuffleMode, overriding whatever the list carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager keeps the list in a static field; a null here leaves the old list
                // and the control bar untouched.
                Playlist newPlaylist = Radio132115_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before updateAdapter, so the adapter sees the list with the
                    // service's index and playback state already copied in.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Saving after a load sets the manager's current list to this object and
                    // writes it back to the same JSON file.
                    savePlaylist();
                    // play is true only when audioService was non-null above; the service is then
                    // given the new list even when syncServicePlaylist returned early.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    // Restarts the blink when the service is paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays, which
                // later answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, except that no save is sent, because the expand request
                // carried SAVE_AFTER_EXPANDING, and the spinner stops even when no list came back.
                boolean play = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    play = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio132115_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other text; a missing extra is ignored. Only
                // ERROR_EXPANDING has an effect: it ends the spinner that expandPlaylist started.
                String statusToken = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusToken != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusToken);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns a lookup result into the dialog texts. Task and item are cleared at once so
     * onSaveInstanceState no longer stores a pending lookup; the rest is posted to the handler so
     * it runs on the main thread whatever thread calls this, removing the progress dialog and
     * showing dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = "";
                    trackInfoShoutcast = "";
                    // empty() is compared by reference, so that instance and null both count as no
                    // info. With info the song title goes under the item title after a blank line:
                    // item Station and song Night give Station, two line separators, then Night.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is reported as offline and any other value as
                        // online.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year sections stay hidden here; the description comes from
                    // the item itself and the dialog opens scrolled to the top.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers before they fill the fields: the lookup is over, so neither
     * the task nor the pending item is kept for a later save.
     */
    static void resetTrackInfo(Radio132115 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /**
     * Called by the track info helpers once the fields are filled: the info dialog opens at its top.
     */
    static void refreshTrackInfo(Radio132115 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before dialog 2 is shown; onPrepareDialog fills it, so there
     * is nothing more to prepare.
     */
    static void prepareTrackInfoDialog(Radio132115 owner) {
    }

    /**
     * One click listener serves both OK and Cancel, and each caller switches on the button id;
     * closing with Back runs the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final Dialog.OnClickListener clickListener, final Dialog.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * At most one of play and pause is visible: pause only while the service is playing this
     * activity's list, play otherwise, even when the service plays another list. Each button is
     * looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playOn = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the system does not yet let the app change settings: after the user confirms, it
     * opens the write-settings screen for this package with request code 50, and onActivityResult
     * resumes the request from the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app's package, which tells the
                                // settings screen which app to show.
                                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                                startActivityForResult(intent, 50 /* request code */);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through...
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new Dialog.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 matches the code used in requestWriteSettings. resultCode is not read;
        // canWriteSettings decides. When access is granted with a request pending, requestSetAudio
        // continues and may still ask for storage permission.
        if (requestCode == 50 /* request code */) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAudio(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, code 50 included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored; the Toast is made once with empty text and then reused.
     */
    private void showToast(final String message) {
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
     * Sets the color of the control bar icons and texts. A color of -1 means use the text color of
     * the toolbar theme; if that theme attribute resolves to 0, primaryColor keeps its previous
     * value. toolbarColor is then derived from primaryColor through the theme's tint.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        toolbarColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) { imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) { imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) { txtView.setTextColor(primaryColor); }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) { txtView.setTextColor(primaryColor); }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) { imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Receives the colors of the toolbar swatch; -1 for a color means the swatch has none.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
        // Without a dark color the control bar keeps its background.
        if (darkVibrantColor != -1) {
            swatchColor = darkVibrantColor;
            // Set the background color. (Text color is done by applyColorScheme().)
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(swatchColor); }
        }
        // A light color of -1 falls back to the theme color inside applyColorScheme.
        applyColorScheme(lightVibrantColor);
    }

    /**
     * Managed dialog ids: 2 shows the track info, 3 is the progress dialog while the lookup runs.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // A fresh view is inflated whenever the dialog is built, and the field is replaced
                // so onPrepareDialog and onSaveInstanceState use the current one.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both end the showing state, so onSaveInstanceState
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Canceling the wait stops the lookup and drops the pending item, and removeDialog
                // discards the progress dialog so the next request builds a new one. With no task
                // running, canceling only closes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The time view is looked up on first use; without it the text is dropped.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The local index moves first even if nothing else
     * happens; without a bound service, or without an adapter item at that index, no play command
     * is sent.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item is used only to check that the index holds something.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // Sent with startService, which leaves the service started apart from the binding;
                // the index travels as TRACK_INDEX.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlayback set the title
                // again from the service's now-playing text.
                trackTitleView = null;
                // If not yet bound, the same intent binds the service and onServiceConnected
                // refreshes the bar; otherwise the bar is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives recreation even when the
     * view is missing.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands a track to SetRingtoneService as the given sound type after checks that each end in a
     * long Toast: external storage must be mounted, a list and a valid item must exist, and live
     * streams are refused. A ringtone also needs telephony; notification and alarm sounds do not.
     */
    private void performSetAudio(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // typeLabel names the sound type in the message and throws for any type
                        // other than the three RingtoneManager ones.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cache service from cacheConnection, with cacheBound mirroring that connection; cacheTask is
     * the running CacheSyncTask, canceled in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private PlaylistLoader cacheServiceRef;

    /**
     * Background pass that brings the cache records of this list in line with the files on disk
     * and with what the service is playing. The activity field must be set before execute, as
     * every step reads through it. It returns whether any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132115 activity;

        @Override
        protected final Object doInBackground(Object[] dummy) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // downloadStarted holds CacheSettings.isCacheEnabled(); when it is false every
                // file counts as not found below. startDownloads lets queued items begin
                // downloading.
                boolean downloadStarted = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                // With a service the current track's record also follows playback; without one
                // only the file checks run.
                if (activity.audioService != null) {
                    // curItem is the service's current item only when the service plays this list;
                    // otherwise AudioItem.empty() is used in the comparison.
                    boolean isActiveList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = isActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;
                    int n = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurTrack = item.matches(curItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned record keeps its flag only while caching is on and its
                                // file exists; otherwise setFlag clears it.
                                if (cacheItem.pinned) {
                                    boolean found = downloadStarted && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned downloaded record gets its flag set when its
                                    // file exists and falls back to state NONE when it does not;
                                    // either way the list counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = downloadStarted && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading only when auto download is on,
                                // and only if downloadable and not live streams.
                                if (startDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // Marked as playing or streaming but not the current track: mark it stopped.
                                    if (!isActiveList || !isCurTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of the active list becomes STREAMING or PLAYING
                            // while the service plays and PAUSED while it is paused; a stopped
                            // service leaves the record as it is.
                            if (isActiveList && isCurTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setState(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setState(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded file checks run; no
                    // downloads start and no playback states change.
                    String uri;
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean found = downloadStarted && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = downloadStarted && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            // The result is boxed so onPostExecute can read it back from Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A canceled task never redraws; otherwise the whole adapter is refreshed once,
            // however many records changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the audio service's broadcasts to the control bar. Every broadcast, errors included,
     * is ignored unless the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateToken = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateToken)) {
                    // Preparing resets the bar for a new track: title from the service, pause
                    // shown, blink stopped with the time visible, progress at 0:00.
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
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing restarts the progress updates through refreshPlayback and keeps the
                    // time steady.
                    case Playing:
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets progress to 0:00 and blanks the title unless it already shows
                    // the no_track text; this is the only place that looks up the seek bar.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so the rows are rebound.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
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
     * On connection the cache service switches to audio_cache.dat and then calls loadIfNotMissing
     * with this screen's cache file. Disconnection clears cacheBound and cacheServiceRef but
     * leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132115_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Stores the track info state and the refresh flags under the keys onCreate reads back. The
     * pending item is stored only while a lookup runs, and the scroll offset only while dialog 2
     * shows and its ScrollView exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key spelling must stay equal to the one read in onCreate.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Writes the list scroll position, the playback state name and the current track index to the
     * activity's own preferences. It needs the layout manager; with no fully visible row the
     * position is 0. commit writes synchronously before returning.
     */
    private void saveScrollAndPlayback() {

        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == RecyclerView.NO_POSITION) {
                offset = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Central test for whether the service's list isSameAs the local one; the audio receiver, the
     * prev and next buttons, the play and pause buttons and refreshPlayback all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            // Share text comes from the first source that yields one: the service's now-playing
            // text plus a shareable uri of its current item, then the local current item through
            // describeTrack, then the app name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        // Title and uri are joined by a space; a uri alone is shared bare, without
                        // the listening_to wording.
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    String storeUrl;
                    // storeUrl receives the app name from AppInfo, which is then formatted into
                    // listening_to like a title.
                    storeUrl = AppInfo.getAppName(this, defaultTitleId);
                    shareMessage = getString(R.string.listening_to, storeUrl);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            // Sends the service's stop action; ignored without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Repeat items need a list; without one the item is passed to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    eventConsumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    eventConsumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    eventConsumed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items apply the mode and then still pass the item to the base class, since
            // eventConsumed is set false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventConsumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventConsumed = false;
                break;
            // Refresh saves the scroll position first, so updateAdapter can restore it when the
            // expanded list arrives, and then rebuilds the list through the manager.
            case R.id.refresh:
                saveScrollAndPlayback();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                eventConsumed = false;
                break;
        }
        if (!eventConsumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes, separate from the activity's
     * own preferences used for scroll and playback.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the local list and the service's list, which may be different
     * objects, then stores it as PLAYLIST_MODE so later lists pick it up through
     * currentShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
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
        SharedPreferences prefs = getPrefs();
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
     * Sets repeat on the service, on the local list and in the REPEAT_MODE preference, then shows
     * the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    // Returns the saved PLAYLIST_MODE, else the current list's or service's mode, else SEQUENTIAL.
    private Playlist.ShuffleMode currentShuffleMode() {
        // A saved name must match a ShuffleMode constant, as valueOf throws otherwise; with
        // nothing saved the local list's mode is preferred over the service's.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    /**
     * Joins radio and the suffix, giving radio_event.
     */
    private static String getEventName() {
        String eventName;
        eventName = "Radio".toLowerCase();
        eventName += EVENT_NAME_SUFFIX;
        return eventName;
    }

    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Rebuilds the list from the resource arrays through the manager service. An empty list with
     * folder, source, modes and id is set as the manager's current list first; the intent then
     * names the resource arrays and asks for a save afterwards. The reply comes as EXPANDED or
     * ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132115.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132115_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132115/radio_playlist_516165_504518_132115";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the list id here and in onCreate, so lists built either way carry the
        // same id.
        builder.id = this.getClass().getName();
        Radio132115_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132115_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132115_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132115_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132115_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132115_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current list, creating the adapter on the first call, then scrolls to the saved
     * listIndex and handles any pending autoplay. Without a service the autoplay flags stay set
     * for onServiceConnected.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from saveScrollAndPlayback, and is 0 when never saved.
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: autoplay starts only on a stopped service or one
            // paused on another list, and a requested index wins over autoPlayPending.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Play the first track.
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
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
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning to a stopped screen refreshes an expandable list by the manager's stored status:
     * EXPANDED expands again, SAVED loads the JSON with a 24-hour max age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132115_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager saves its static current list, so this list is set there before the SAVE intent
     * goes out; the reply is a SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132115.PlaylistManager.action.SAVE", null, this, Radio132115_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132115_playlist.json");
        Radio132115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android 6.0, API 23, writing settings needs no grant and this is always true.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony, and then ringtones are refused.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * With the menu item available the progress view replaces it at once and the request is
     * cleared; otherwise refreshSpinning stays true and onCreateOptionsMenu applies it once the
     * item exists.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
    }

    /**
     * Clears both the progress view and any spin request not yet applied.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the toolbar menu. Share is either shown as an always-visible action with its icon or
     * removed; refresh stays only when refreshNeeded, and a spin requested earlier is applied to
     * it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds "Title (Album, Artist, Year)" using only the non-empty parts, then appends the uri
     * for remote items. An untitled item falls back to its uri alone. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                // Create a comma-separated list of any/all attributes that have values.
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999);
                // with only a title no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // The uri is appended only when hasShareableUri allows it.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // Untitled items fall back to the bare uri, or to an empty result that callers
                // replace with the app name.
                trackText = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // An empty result stays empty instead of becoming an empty listening_to sentence.
        trackText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return trackText;
    }

    /**
     * Sets up the views, restores saved state, reads the launch extras and starts getting the
     * list, either by building it from resources or through the manager. Binding and receivers
     * wait for onStart, so anything needing the service is handled when it connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132115_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout with its own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up once and sends its clicks to onClick.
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

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {   // -1 = not initialized
            defaultTitleId = AppInfo.getAppNameResId(this);
        }
        // Set when track info was being shown or fetched before the restart.
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState stored; missing keys read as false, null or 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as track info pending.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean appStart = false;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, not after recreation, so recreating
            // the screen does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // autoPlayPending is set only for a fresh start whose intent lacks fromNotification.
            appStart = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !appStart;
        // If the manager is not already loading or expanding, the list is requested now; otherwise
        // nothing is requested here and the list comes from the manager's reply broadcast once
        // onStart registers the receiver.
        if (!Radio132115_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132115_track_types, R.array.Radio132115_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Pending or shown track info loads with a max age of 0; otherwise 24 hours.
                if (showingTrackInfo || trackInfoPending) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {    // build the list from resources
                // A non-expandable list is built straight from the resource arrays and shown, with
                // shuffle from currentShuffleMode and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132115/radio_playlist_516165_504518_132115";
                builder = builder.addTracks(this, R.array.Radio132115_track_files, R.array.Radio132115_track_titles, R.array.Radio132115_track_descriptions, R.array.Radio132115_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {    // the playlist manager is already loading or expanding the list
            // Only on a fresh start are the flags recomputed; after recreation the restored values
            // stand. A running expand restarts the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132115_track_types, R.array.Radio132115_track_files);
            }
            if (Radio132115_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation once.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the initial colors from the toolbar theme until a swatch arrives.
        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the elapsed time, and the seek bar when present, from the service position, then
     * reposts itself after 1000 ms while the service plays; once it stops playing, the chain ends.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the elapsed time between visible and invisible, which makes up the paused
     * blink; every place that stops the blinker also forces the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Records scroll and playback whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollAndPlayback();
        instanceRetained = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding
     * it, cancels the cache task, unbinds, unregisters all three receivers, and stops the blink,
     * the progress updates and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio132115_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a binding still waiting to connect.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped, so the next start looks them up again and refreshPlayback sets
        // the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent and player type 3, registers the three local
        // receivers with their actions, and refreshes the bar; that refresh does nothing until the
        // service has connected and plays this list.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.virginia.Radio132115.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayback();
    }

    /**
     * Brings the bar in line with the service, but only when it plays this list. The title is set
     * only when no title view is cached, as after playTrack or a restart. Progress updates are
     * rescheduled after removing any pending one, keeping a single chain.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Control bar clicks. Play hands the local list to the service and starts its current index,
     * or 0 without a list; pause and stop send the service's actions. Previous and next go through
     * the service when it plays this list and otherwise move the local index and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast for each.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ad = recyclerView.getAdapter();
                    if (ad != null) {
                        ad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission result for the sound requests. A grant runs performSetAudio with the stored track
     * index; a refusal runs nothing. The pending fields are cleared afterwards for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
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
     * Context menu choices from the list: the item id is the row position and the group id selects
     * the action. Handled groups return true; unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            String shareMessage = null;
            switch (item.getGroupId()) {
                // Play groups start the track like a row tap.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY2:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads a downloadable, non-live track and then plays it: the play intent
                // carries the index, player type, list id, manager prefix and title, plus a
                // PendingIntent that reloads the playlist JSON. The bound cache service gets it
                // through downloadFile; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                case MENU_GROUP_PLAY_OR_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The two PendingIntents take separate request codes from
                            // RequestCodes, so the reload intent cannot replace the play intent.
                            int actionCode = RequestCodes.next();
                            Playlist pendingList = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                            if (pendingList != null) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", pendingList.id);
                            }
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132115_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                            }
                            Intent reloadIntent = Radio132115_PlaylistManager.createLoadIntent(this, "Radio132115_playlist.json");
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, actionCode, autoPlayIntent, 0);
                            // A null PendingIntent stops the action with an error Toast, and the
                            // choice still counts as handled.
                            if (autoPlayPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Pause and stop act only on the track the service is on in this list; any other
                // row does nothing.
                case MENU_GROUP_PAUSE_RESUME:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                // For the service's current track in this list, the service is reset and that
                // track's stored progress zeroed; for any other row only the cache progress is
                // zeroed, which needs the bound cache service. Rows are redrawn only when
                // something was reset.
                case MENU_GROUP_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter ad = recyclerView.getAdapter();
                            if (ad != null) {
                                ad.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
                // starts the matching lookup task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Each sound type needs write-settings access first, then storage permission
                // inside requestSetAudio.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(SET_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(SET_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAudio(SET_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Deletion goes to the bound cache service, or to a DELETE intent when not bound.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(track.uri);
                            } else {
                                Intent controlIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                controlIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", track.uri);
                                startService(controlIntent);
                            }
                        }
                    }
                    break;
                // Adds downloadable, non-live tracks to the cache, directly or through a DOWNLOAD
                // intent without autoplay.
                case MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri);
                            } else {
                                Intent controlIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                controlIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", track.uri);
                                controlIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                startService(controlIntent);
                            }
                        }
                    }
                    break;
                // Canceling a download needs the bound cache service; there is no intent fallback.
                case MENU_GROUP_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Shares one row through describeTrack, falling back to the app name, and shows a
                // Toast when the item or the list is missing.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                shareMessage = describeTrack(track);
                                if (shareMessage.length() == 0) {
                                    String storeUrl;
                                    storeUrl = AppInfo.getAppName(this, defaultTitleId);
                                    shareMessage = getString(R.string.listening_to, storeUrl);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request codes for the three sound types, used as permission request codes and as
     * pendingRequestCode; onRequestPermissionsResult maps them back to sound types.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Context menu group ids; every menu item's id is the row position, which
     * onContextItemSelected reads back.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_OR_STREAM = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY2 = 15;
    private static final int MENU_GROUP_PAUSE_RESUME = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Builds a row's context menu: track info when the item exists, and ringtone, notification,
     * alarm and share entries only as their flags allow, the ringtone entry also needing
     * telephony. Invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays the tapped track; negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the title and shows each
     * section only when its text is non-empty; for dialog 3 it starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    // Artist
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

                    // Album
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

                    // Year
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

                    //Shoutcast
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

                    // Description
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

                            // scroll to saved offset
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the view has laid out the new
                            // text.
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // This break leaves the whole switch once the description is shown.
                            break;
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A live stream with a new uri starts a StreamInfoTask, while a uri equal to
                // lastBadHtml shows empty stream info at once. Other items read their info from an
                // asset file or from the remote uri.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio132115ResultListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    trackInfoItem = item;
                    Radio132115TrackInfoCallback infoListener = new Radio132115TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Radio132115/radio_playlist_516165_504518_132115";
                            // Asset paths are relative to the list folder: folder F and uri a.mp3
                            // give F/a.mp3; an empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio132115TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ item.uri });
                    }
                } else {
                    // No pending item leaves nothing to look up, so an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio132115ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels any running lookup and drops the item and service references before the base class
     * tears the activity down.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
