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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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
 * An activity for showing a list of audio tracks.
 *
 */
@SuppressWarnings("PointlessBooleanExpression")
public class Radio132104 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Context menu group ID: set as ringtone.
     */
    private static final int ITEM_GROUP_RINGTONE = 1;
    /**
     * Context menu group ID: set as notification sound.
     */
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    /**
     * Context menu group ID: set as alarm sound.
     */
    private static final int ITEM_GROUP_ALARM = 3;
    /**
     * Context menu group ID: share.
     */
    private static final int ITEM_GROUP_SHARE = 4;
    /**
     * Context menu group ID: show track info.
     */
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    /**
     * Context menu group ID: download the track and play it.
     */
    private static final int ITEM_GROUP_PLAY = 11;
    /**
     * Context menu group ID: download track.
     */
    private static final int ITEM_GROUP_DOWNLOAD = 12;
    /**
     * Context menu group ID: cancel download.
     */
    private static final int ITEM_GROUP_CANCEL = 13;
    /**
     * Context menu group ID: play track.
     */
    private static final int ITEM_GROUP_START = 14;
    /**
     * Context menu group ID: play track.
     */
    private static final int ITEM_GROUP_STREAM = 15;
    /**
     * Context menu group ID: pause.
     */
    private static final int ITEM_GROUP_PAUSE = 16;
    /**
     * Context menu group ID: stop.
     */
    private static final int ITEM_GROUP_STOP = 17;
    /**
     * Context menu group ID: mark as listened.
     */
    private static final int ITEM_GROUP_MARK_AS_LISTENED = 18;
    /**
     * Context menu group ID: delete cache item.
     */
    private static final int ITEM_GROUP_DELETE_CACHE_ITEM = 19;
    /**
     * Request code for the system screen granting write-settings access.
     */
    private static final int REQUEST_STORAGE_ACCESS = 50;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" case.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Code requesting the current request type while we get user authorization.
     */
    private int permissionRequestCode = -1;
    /**
     * Code requesting the selected track while we get user authorization.
     */
    private int permissionTrackIndex = -1;
    /**
     * Buttons for controlling playback.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * The seekbar for the current track.
     */
    private SeekBar seekBar;
    /**
     * The currently assigned player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last status string received.
     */
    private String statusText;
    /**
     * TextView showing the time elapsed of the track being played.
     */
    private TextView timeCurrentView;
    /**
     * The TextView showing the current track title.
     */
    private TextView trackTitleView;
    /**
     * Toast object to show transient messages.
     */
    private Toast toast = null;
    /**
     * RecyclerView for listing the audio files.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the RecycleView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background color of the player controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Color used for the player control icons and texts.
     */
    private int toolbarTextColor = -536870913;
	/**
	 * 	Background color derived from the toolbar theme.
     */
	private int toolbarBackgroundColor = -536870913;
    /**
     * 	Value passed to AppInfo to build the name used when sharing.
     * */
    int accentColor = -1;
    /**
     * Flag showing that the service is bound.
     */
    private boolean serviceBound = false;
    /**
     * Flag showing that the service is being bound.
     */
    private boolean serviceBinding = false;
    /**
     * Flag showing that the cache service is bound.
     */
    private boolean cacheServiceBound;
    /**
     * Flag showing that an ringtone can be set from the context menu.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Flag showing that an notification sound can be set from the context menu.
     */
    private boolean notificationEnabled = false;
    /**
     * Flag showing that an alarm sound can be set from the context menu.
     */
    private boolean alarmEnabled = false;
    /**
     * Flag showing that the current track can be shared.
     */
    private boolean shareEnabled = true;
    /**
     * Flag showing that the share menu option can be displayed in the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flag that toggles to make the time label blink while the track is paused.
     */
    private boolean labelBlinkVisible = false;
    /**
     * Handler for posting UI work.
     */
    private final Handler handler = new Handler();
    /**
     * Locally-managed audio player.
     */
    private AudioService audioService;
    /**
     * Local connection to the cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Container for the current track list.
     */
    private Playlist playlist;
    /**
     * Broadcast receiver to get updates from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Broadcast receiver to get updates from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Broadcast receiver to get updates from the PlaylistManagerService.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The local broadcast manager instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last display rotation (to detect changes).
     */
    private int displayRotation = -1;
    /**
     * Settings for auto-playing audio after launching.
     */
    private int autoPlayTrack = -1;
    /**
     * Flag that we're pending auto-play.
     */
    private boolean autoPlayPending;
    /**
     * The task for syncronizing the cache against what's in the playlist.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flag set while the activity retains its instance across a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Inflated view containing the dialog's track info view.
     */
    private View trackInfoView;
    /**
     * Flag showing that the track info dialog is being shown.
     */
    boolean showingTrackInfo;
    /**
     * Scroll Y coordinate of the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown in the track info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The audio item whose info is being fetched.
     */
    AudioItem pendingTrackItem;
    /**
     * The async task fetching the current track info.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last address the stream info couldn't be fetched from.
     */
    volatile String lastBadHtml;
    /**
     * Flag showing that the playlist has to be expanded.
     */
    private boolean playlistExpandable;
    /**
     * Flag showing that the refresh spinner should be started once the menu item exists.
     */
    private boolean refreshSpinning;
    /**
     * Flag showing that the refresh menu option is needed.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set back to null whenever the cache service connection is lost.
     */
    private PlaylistLoader pendingServiceHelper;
    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is reached through the binder's serviceRef. The steps below
            // null-check audioService, so if get() yields nothing the callback only sets the bound
            // flag and leaves the playlist alone.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // label, the same cue the Paused broadcast gives.
            if (audioService != null && isPlaylistActive()) {
                boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                if (paused) {
                    if (blinkRunner != null)
                        blinkRunner.start();
                }
            }
            // Take over the service's playlist if it matches ours, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    // When the service already holds a non-empty list that isSameAs ours, the
                    // service's instance replaces ours, so the activity and the service share one
                    // Playlist object with the service's current index and state, and the adapter
                    // is pointed at that shared instance.
                    boolean newerList = playlist.isSameAs(svcList);
                    if (newerList) {
                        playlist = svcList;
                        // Each assignment of audioService.playerType in this class, and each
                        // PLAYER_TYPE extra it sends, uses this same value.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it takes ours; auto-start is
                    // turned off so handing over the list does not start playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on some other
                // playlist. For example, if the service is paused on this same list, canAutoPlay
                // is false and the user's paused track is left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track index from the launch intent ("AutoPlayTrack") wins over the generic
                // pending auto-play of track 0. Both requests are consumed whether or not playback
                // started, so a later reconnect does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop unbinds
            // based on serviceBound and serviceBinding.
            serviceBound = false;
        }
    };
	/**
	 * 	Connection to the audio caching service.
	 */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection; here the result is used without a null
            // check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this activity's own cache file name is
            // passed to loadIfNotMissing.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132104_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingServiceHelper = null;
        }
    };
    /**
     * Makes the time label blink.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until timeCurrentView has been found, for example by setTimeText;
            // the visibility flag only flips while the view exists.
            if (timeCurrentView != null) {
                if (labelBlinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // Each run flips the flag, so the label alternates between visible and invisible
                // on every tick of the BlinkTimer.
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });
    /**
     * Updates the seekbar and the time label once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service reports no position, so the label shows
                    // 0:00; any other value is formatted by TimeFormatter.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while isPlaying makes the loop stop by itself once
                    // playback pauses or stops; updateNowPlayingUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seekbar: only the time label changes, and the next tick is
                // posted through the label's own message queue.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
	// *********************************************************************
	//		Private methods
	// *********************************************************************
    /**
     * Returns a string that describes the given track, for sharing.
     *
     * @param item The track to describe.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty; an empty result is returned as is, and both share paths then fall back to
        // the app name.
        String share = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasInfo = hasAlbum || hasArtist || hasYear;
                // Builds "title (details)" with the empty parts left out. For example title
                // "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)"; a
                // title alone gives just "Song".
                if (hasInfo) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    share = builder.toString();
                }
                else {
                    share = title;
                }
                // When the item has a shareable URI it is appended after a space, e.g. "Song
                // (Band) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (share.length() > 0) {
                        share += " ";
                    }
                    share += item.uri;
                }
            }
            else {
                // Without a title the URI is the whole description; when the URI is empty as well,
                // the result stays empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    share = item.uri;
                }
            }
        }
        // A non-empty result goes through the listening_to format; an empty one is returned as is.
        return share.length() > 0 ? getString(R.string.listening_to, share) : "";
    }
    /**
     * 	Checks for write access to external storage and, if obtained, sets the right
     * 	sound for the given type. Otherwise, asks the user for permission first. Once granted,
     * 	it will continue with setting the requested sound.
     * 	@param requestType What you want to do with the sound (ringtone, alarm tone, etc.).
     * 	@param trackIndex The track in the playlist the user selected to act on.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        // Cache these so we can set this info later from the onRequestPermissionsResult override.
        permissionRequestCode = requestType;
        permissionTrackIndex = trackIndex;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the permission is missing, the request type (1 ringtone, 2 notification, 3 alarm)
        // is also the permission request code, which is how onRequestPermissionsResult knows which
        // sound to set.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial; in that case the explanation
            // dialog comes first and only its OK button sends the request, reading the request
            // code back from the field.
            boolean rationaleShown = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationaleShown) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio132104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancel, an unexpected button or dismissing the dialog clears the
                                // parked request, so nothing acts on a stale track index later.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                // Ignore unexpected response
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {

            // Permission is already granted, so the sound is set at once; request types other than
            // 1, 2 and 3 set nothing.
            switch (requestType) {
                case 1: { // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // notification sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // alarm sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after acting, so onActivityResult cannot replay the same request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis as the
     * age limit (callers pass 86400000 ms, one day, or 0). PlaylistManagerReceiver handles the
     * answer: a loaded list is installed, and a not-loaded answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fenvetor.virginia.Radio132104.PlaylistManager.action.LOAD",
                null, this, Radio132104_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132104_playlist.json");
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    /**
     * Shows the dialog for the selected track.
     *
     * @param item The track to display.
     * @param info The metadata for the current stream, or null if none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared first, so a save during the short delay before the dialog appears no longer
        // records a pending lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, which runs it on the thread that created
            // the activity, so this method can be called from other threads. The progress dialog
            // (id 3) is removed before the info dialog (id 2) is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Each new info dialog opens scrolled to the top; onPrepareDialog applies
                    // trackInfoScrollY after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Fills the track info fields from the given track and stream metadata.
     *
     * @param item The track to describe.
     * @param info The metadata for the current stream, or null if none.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String streamInfo;
        // This is a reference comparison: only the instance returned by ShoutcastInfo.empty()
        // counts as having no stream metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The stream's current song title goes under the track title, after a blank line
                // made of two line separators.
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else
                trackInfoTitle = item.title;
            // A nonzero status shows as online and zero as offline; the listener, peak, maximum
            // and bitrate lines follow, one per line.
            String status = info.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            streamInfo = status + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }
        trackInfoShoutcast = streamInfo;
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those rows
        // for any track filled in here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Displays a confirmation dialog.
     *
     * @param message The message to present.
     * @param actionCallback Callback for when the user presses a button.
     * @param cancelCallback Callback when the user cancels the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside the dialog goes to
        // cancelCallback.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, actionCallback)
                .setNegativeButton(android.R.string.cancel, actionCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }
    /**
     * Update the play/pause buttons. The pause button is shown while this playlist is playing.
     *
     * @param playing True if audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when audio is playing and the service is on this
        // activity's playlist; if another playlist is playing, this screen still shows its play
        // button.
        boolean showPause = playing && isPlaylistActive();
        // Buttons are looked up lazily and cached; a layout without them leaves the fields null
        // and the updates are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Asks the user for access to change system settings, which is needed to set a sound.
     * @param requestType What you want to do with the sound (ringtone, alarm tone, etc.).
     * @param trackIndex The track in the playlist the user selected to act on.
     */
    private void handleSettingsPermission(int requestType, int trackIndex) {
        // Cache these so we can continue from onActivityResult.
        permissionRequestCode = requestType;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user grants this package the right to
                        // change system settings; the result returns to onActivityResult with
                        // REQUEST_STORAGE_ACCESS, which checks canWriteSettings and continues with
                        // the storage permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(intent, REQUEST_STORAGE_ACCESS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    default: {
                        // Ignore unexpected response
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * Shows a toast message.
     * @param message The text to display.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, with only its text replaced; null or empty
            // messages show nothing.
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
     * Applies the given color to the player controls.
     * @param controlsColor The color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int controlsColor) {
		// -1 means no explicit color: the text color comes from the toolbar theme. If the theme
		// attribute is missing, toolbarTextColor keeps its earlier value, initially the field
		// default.
		if (controlsColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = controlsColor;
            }
        }
        else
            toolbarTextColor = controlsColor;
		// The background color starts equal to the text color and is replaced by the theme's tint
		// color only when a toolbar theme is set.
		toolbarBackgroundColor = toolbarTextColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarBackgroundColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
		}
		// Play, pause, track title, time and stop are all given the text color; views missing from
		// the layout are skipped.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(toolbarTextColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(toolbarTextColor);
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    /**
     * Sets the selected track as a ringtone, notification or alarm sound.
     *
     * @param index The index of the item they selected.
     * @param type The type of sound to set.
     */
    private void setAsSound(int index, int type) {
        // Setting a sound needs mounted external storage; otherwise a message naming the sound
        // type is shown and nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams cannot be set as sounds; the message names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
					else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
						// invoke setter routine in background thread
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService gets the item, the playlist folder and the
						// RingtoneManager type; its RINGTONE_SET or ERROR reply goes to
						// SetRingtoneReceiver.
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						// Only the ringtone case reaches here, because notification and alarm
						// sounds pass the test above on any device.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * 	Updates the text in the timer view.
     * 	@param text The time text.
     */
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Starts the given track from the top.
     *
     * @param index The index in the list of the track to play.
     */
    private void playTrack(int index) {
        // The current index is set before the playlist is handed to the service, so the list the
        // service receives already points at the requested track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, or no item at that index, the call
        // does nothing.
        AudioItem foundItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (foundItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The play intent targets the service's own class with its play action and the
                // track index, so the service starts even when nothing is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlayingUi re-read the now-playing
                // text, since it only sets the title while that field is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binding uses the same intent; once connected, the connection callback
                    // refreshes the UI, so the refresh below is only needed when already bound.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    /**
     * 	Shows the given track title and caches it in a string member.
     * 	@param text The track title.
     */
    private void setTrackTitle(String text) {
        // The text is cached in statusText so onSaveInstanceState can keep it and the Stopped
        // handling can compare it with the "no track" placeholder.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Returns the localized name of the given Android ringtone type.
     *
     * @param type The Android ringtone type.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /**
     * Default name for analytics events.
     */
    private static String getEventName() {
        // Lower-cases the prefix, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Causes the playlist to gets resolved to what it actually contains.
     * On completion, the PlaylistManagerReceiver will continue with the regular playlist setup.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132104.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132104_PlaylistManager.class);
        // Builds an empty playlist with the folder, source, modes and id, hands it to the manager
        // through setCurrentPlaylist, and the intent carries the four resource array IDs and the
        // save file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132104/radio_playlist_516165_504518_132104";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id onCreate gives the list it builds
        // directly.
        builder.id = getClass().getName();
        final Playlist tempList = builder.build();
        Radio132104_PlaylistManager.setCurrentPlaylist(tempList);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132104_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132104_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132104_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132104_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132104_playlist.json");
        // Asks the manager to save the list after expanding it, which is why the EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshSpinner();
    }
    /**
     * Sets up the adapter with the current playlist and restores the last saved scroll position.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio132104);
            recyclerView.setAdapter(adapter);
        }
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
        // Restore the last scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row index comes from saveListIndex; 0 when nothing has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Start a pending auto-play once the playlist is ready.
        if (playlist != null && audioService != null) {
            // Same rule as in the connection callback. For example, with autoPlayTrack 3 and a
            // stopped service, track 3 plays; with the service paused on this same list, nothing
            // plays but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean newerList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newerList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean newerList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newerList))
                    playTrack(0);
            }
            else
                return;
            // Reached after either auto-play branch, so one attempt consumes both the requested
            // track and the pending flag. With no service yet, nothing is cleared and the
            // connection callback tries instead.
            autoPlayPending = false;
        }
    }
    /**
     * Uses a fixed preference file name rather than getPreferences, so the shuffle and repeat
     * settings stored here are kept apart from the per-activity scroll position.
     */
    SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * 	Returns the default play mode.
     * 	@return The default play mode.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // Order of preference: the saved PLAYLIST_MODE, then the current playlist's mode, then the
        // service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Saves the current scroll position of the list.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as when no row is fully visible,
            // is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            // Save the new scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and current track are stored with the scroll
                        // position; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Returns true if the audio service is playing from this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // The main guard in this class: service broadcasts, UI refreshes and prev/next commands
        // act only when the service holds a playlist that isSameAs this activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * 	Returns true if this activity is able to write settings.
     * 	@return True if this activity is able to write settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so the answer is true.
        boolean canWrite = true;
        // CONDITION: Android 6.0 and higher
        if(Build.VERSION.SDK_INT >= 23){
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Returns true unless the device is known to have no phone.
     */
    private boolean isPhoneDevice() {
        boolean phone;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE marks a device
        // without one.
        phone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phone;
    }
    /**
     * Shows the progress spinner on the refresh menu item, or remembers to do it once the item exists.
     */
    private void showRefreshSpinner() {
        // The menu item exists only after onCreateOptionsMenu found it; until then the flag is
        // kept so onCreateOptionsMenu can show the spinner once the item is there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }
    /**
     * Hides the progress spinner on the refresh menu item.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }
    /**
     * Updates the track title, time label and buttons from the audio service.
     */
    private void updateNowPlayingUi() {
        // Nothing is updated while the service is absent or playing some other playlist.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is only set while no title view is cached; playTrack and onStop clear
                // the cache to force a refresh here.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any earlier tick is removed before posting, so repeated calls never leave
                    // two update loops running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Saves the current playlist to its file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132104.PlaylistManager.action.SAVE",
                null, this, Radio132104_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132104_playlist.json");
        // The manager reads the list through this static setter, so it must be set before the
        // service is started.
        Radio132104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
     *
     * @param loadedList The newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // If the service's list differs from ours, it must still be the same list as the
                // loaded one, or the method returns and a different playlist in the service stays
                // as it is.
                if (!svcList.isEqualTo((Object) playlist)) {
                    if (!svcList.isSameAs(loadedList)) {
                        return;
                    }
                    int trackIndex = svcList.getCurrentIndex();
                    // The service's index is kept if its item still matches the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. For example, a track that moved from index 4 to 2
                    // after reloading is found at 2.
                    if (trackIndex == -1
                            || !AudioItem.areSame(svcList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look the service's current item up in the new list, first as an item, then by its address.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = loadedList.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = loadedList.indexOfUri(item.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedList.isValidIndex(trackIndex))
                        loadedList.setCurrentIndex(trackIndex);
                }
                // The playback state is copied so the new list reports the same playing, paused or
                // stopped state as the service.
                loadedList.playbackState = audioService.getState();
            }
            // When the service had no playlist at all, the loaded list is handed over directly,
            // without the index search or state copy.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }
    /**
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132104_activity_title);
    }
    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Same prefix that getEventName lower-cases.
        return "Radio";
    }
    /**
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    /**
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //
    // Callback interface implementations
    //
    /**
     * @see AndromoActivity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue setting the sound once the user has granted write settings access.
        switch (requestCode) {
        case REQUEST_STORAGE_ACCESS:
            // Both parked values must be set to continue; handleStoragePermission may then still
            // ask for the storage permission. If settings access was not granted, the parked
            // request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * @see AndromoActivity#onBackPressed() 
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play: {
                // Each press hands the playlist to the service again and plays its current index,
                // or index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // Analytics values; the results are unused.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // While the service plays this list, the service moves to the previous track;
                // otherwise only the list's current index moves back and the rows are redrawn.
                if (isPlaylistActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                // Same split as previous: the service advances when active, otherwise the list
                // advances with AdvanceReason.MANUAL and the rows are redrawn.
                if (isPlaylistActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                // The toggle reads getDefaultPlaylistMode, so the saved setting wins over the
                // list's own mode; SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode defaultMode = getDefaultPlaylistMode();
                if (defaultMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) { // transitions to next state
                case OFF: // convert to current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: // convert to all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: // convert to off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
            }
        }
    }
    /**
     * @see AndromoActivity#onContextItemSelected(MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // onCreateItemContextMenu adds each entry with the row position as its item id, so the id
        // is the playlist index and the group id picks the action.
        int position = item.getItemId();
        // An id of -1 does not come from a row, so the menu item goes to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
            case ITEM_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Android 6.0+ require the user to grant access to write settings before it can be done
                    if (canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        handleSettingsPermission(1, position);
                }
                break;
            case ITEM_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        handleSettingsPermission(2, position);
                }
                break;
            }
            case ITEM_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        handleSettingsPermission(3, position);
                }
                break;
            }
            case ITEM_GROUP_SHARE: {
                // Share describes the chosen row with describeTrack and falls back to the app
                // name; missing playlist or item gives an error toast instead.
                Intent intent2 = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem foundItem = playlist.getItem(position);
                        if (foundItem != null) {
                            String share = describeTrack(foundItem);
                            if (share.length() == 0) {
                                // no track playing yet
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.setType("text/plain");
                            intent2.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent2 != null) {
                        startActivity(intent2);
                    }
                }
                break;
            }
            case ITEM_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if (foundItem != null) {
                        foundItem.type.isLiveStream();
                        pendingTrackItem = foundItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the info
                        // lookup for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case ITEM_GROUP_PLAY: {
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be fetched and played
                    // this way.
                    if (foundItem != null && foundItem.isDownloadable() && !foundItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two PendingIntents built here are not matched to each other.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = foundItem.title;
                        Intent intent2 = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        if (current != null)
                            intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", current.id);
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132104_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                        }
                        // The audio service reloads the playlist through this intent before playing.
                        Intent intent3 = Radio132104_PlaylistManager.createLoadIntent(this, "Radio132104_playlist.json");
                        intent2.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent3, 0));
                        // The play intent is wrapped as a PendingIntent and passed to the cache,
                        // with autoplay set, so playback can start from the cache side after the
                        // download.
                        PendingIntent intent4 = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (intent4 != null) {
                            // The bound cache service is called directly; when it is not bound, a
                            // DOWNLOAD intent carries the same URI and PendingIntent with AUTOPLAY
                            // true.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(foundItem.uri, false, true, intent4);
                            else {
                                Intent intent5 = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.fenvetor.virginia.extra.FROM_URI", foundItem.uri);
                                intent5.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                intent5.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", intent4);
                                startService(intent5);
                            }
                            // Analytics values; the results are unused.
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case ITEM_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if (foundItem != null && foundItem.isDownloadable() && !foundItem.type.isLiveStream()) {
                        // Plain download: the bound service is called directly, otherwise the
                        // DOWNLOAD intent is sent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(foundItem.uri);
                        }
                        else {
                            Intent intent2 = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.fenvetor.virginia.extra.FROM_URI", foundItem.uri);
                            intent2.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            }
            case ITEM_GROUP_CANCEL: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if (foundItem != null) {
                        audioCacheService.cancelDownload(foundItem.uri);
                    }
                }
                break;
            }
            case ITEM_GROUP_START:
            case ITEM_GROUP_STREAM: {
                // Both entries start the row's track through playTrack.
                playTrack(position);
                // Analytics values; the results are unused.
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case ITEM_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            }
            case ITEM_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            }
            case ITEM_GROUP_MARK_AS_LISTENED: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the track currently in the service, the player is reset as well as the
                    // stored progress; other tracks only have their progress set to 0 in the
                    // cache.
                    boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    // Rows are redrawn only when something changed; with no cache service and a
                    // non-current row, nothing happens.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ITEM_GROUP_DELETE_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(position);
                    if (foundItem != null) {
                        // Deleting goes to the bound cache service, or else through a DELETE
                        // intent to the cache service class.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(foundItem.uri);
                        }
                        else {
                            Intent intent2 = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.fenvetor.virginia.extra.FROM_URI", foundItem.uri);
                            startService(intent2);
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }
    /**
     * @see AndromoActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132104_activity_title);
		// Inflate the player controls at the bottom of the screen.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls with the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The recycler must exist in the layout; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// The field is replaced by the app name resource id, which AppInfo.getAppName uses when a
		// share has nothing else to say.
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
        // if we're restoring, try to end up back in the same state
        boolean waitingForTrackInfo;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// waitingForTrackInfo is true if the info dialog was showing or a lookup was pending;
			// the block below then accepts a saved playlist of any age.
			waitingForTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                waitingForTrackInfo = true;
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
                // The restored title is put back on screen straight away, before the service is
                // bound.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            waitingForTrackInfo = false;
        boolean loadingInBackground = false;
        boolean autoStart;
        Intent extras = getIntent();
        if (extras != null) {
            // The requested track is only used on a fresh launch; after recreation the earlier
            // launch has already been handled.
            autoPlayTrack = savedInstanceState == null ? extras.getIntExtra("AutoPlayTrack", -1) : -1;
            loadingInBackground = extras.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not coming from a notification sets up auto-play of track 0 once both the
        // service and the playlist are ready; a rotation or a tap on the notification does not.
        autoStart = savedInstanceState == null && !loadingInBackground;
        autoPlayPending = autoStart;
        if (!Radio132104_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files resource arrays; an
            // expandable list goes through the manager, the others are built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132104_track_types,
                    R.array.Radio132104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved list, but accept any age while restoring the track info dialog
                loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain list is built directly from the four resource arrays, with repeat off
                // and the default shuffle mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132104/radio_playlist_516165_504518_132104";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio132104_track_files,
                        R.array.Radio132104_track_titles,
                        R.array.Radio132104_track_descriptions, R.array.Radio132104_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already busy, so its result will arrive through the receiver; the
            // flags are computed here only on a fresh start and are restored from the bundle
            // otherwise.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132104_track_types,
                        R.array.Radio132104_track_files);
            }
            if (Radio132104_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded so later code can spot a change.
        if (display != null)
            displayRotation = display.getRotation();
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarTheme(-1);
    }
    /**
     * @see AndromoActivity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // saved and reopened after recreation.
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
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, clears the pending item and removes
                        // dialog 3, so the next showDialog(3) creates it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
	 * 	@see AndromoActivity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is always shown in the toolbar with its icon while shareMenuVisible
        // holds.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            // Refresh exists only for expandable playlists; a spinner requested before the menu
            // existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    /**
     * @see AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * @see AndromoActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * @see AndromoActivity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        final Playlist.RepeatMode repeat;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            break;
        // Reports that there is no current track; the list is not scrolled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;
        case R.id.share: {
            Intent intent = null;
            String share;
            share = "";
            // While the service has a track, its now-playing text is used unless it is the "no
            // track" placeholder, and the playing item's URI is appended when shareable.
            if (audioService != null && audioService.hasTrack()) {
                // use audio player information
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    share = getString(R.string.listening_to, title);
                }
                AudioItem playing = audioService.getCurrentItem();
                if (playing != null && playing.hasShareableUri()) {
                    if (share.length() > 0)
                        share += " ";
                    share += playing.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                share = describeTrack(item1);
            }
            if (share.length() == 0) {
                // no track playing yet
                share = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so setupAdapter can restore it when the expanded
            // list arrives.
            saveListIndex();
            expandPlaylist();
            // Analytics values; the results are unused.
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }
    /**
     * @see AndromoActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it survives both recreation and a later
        // launch.
        saveListIndex();
        retainingInstance = false;
    }
    /**
     * @see AndromoActivity#onPrepareDialog(int, Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the "no title" string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    // Artist, album, year, stream info and description follow one pattern:
                    // heading, divider and text are shown only when the value is non-empty, and
                    // all three are hidden otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits for layout, so the restored scroll offset can be
                                // applied; this only happens when there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get stream metadata, other tracks get file metadata from an
                    // asset or a remote address.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        // A stream whose URI equals lastBadHtml is not queried again; the dialog
                        // opens with empty stream info instead.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallbackListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder: a uri "a.mp3"
                                // becomes folder + "/a.mp3"; an empty folder leaves the uri as it
                                // is.
                                String folder = playlist != null ? playlist.folder
                                        : "Radio132104/radio_playlist_516165_504518_132104";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and
                                // TrackInfoRunnable is posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets are looked up remotely from their URI.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // This is posted rather than called directly because onPrepareDialog
                        // runs while dialog 3 is being shown. With no pending item, for
                        // example after a restore without one, the progress dialog closes
                        // right after it appears, with an error toast.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }
    /**
	 * 	@see AndromoActivity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * Continues setting the requested sound once storage access has been granted.
     *
     * @param requestCode The requestCode passed into requestPermissions
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grantResults for the corresponding permissions which is either
     * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                //if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the track index parked by handleStoragePermission; a denied or
                    // cancelled request sets nothing.
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Done with these so we can have a clean slate the next time we need access.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    /**
     * @see AndromoActivity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // now refresh to load the changes
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    /**
     * @see AndromoActivity#onRestoreInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * @see AndromoActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * @see AndromoActivity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
	 * 	@see AndromoActivity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            // A pending lookup is saved so onCreate can treat the restored activity as waiting for
            // track info.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
		// The key names here must match the ones read back in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view; when the dialog is not
                // showing, no offset is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}
    /**
     * @see AndromoActivity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // restore the audio player type selected in settings
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // create the broadcast receivers and start listening
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when null; onStop unregisters them and
            // sets them to null, so each start registers one of each.
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes from the service at once, although right after a new bind the service is
        // usually not connected yet and the connection callback refreshes instead.
        updateNowPlayingUi();
    }
    /**
	 * 	@see AndromoActivity#onStop()
	 */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio132104_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkRunner != null)
            blinkRunner.stop();
        // The label is forced visible so a stopped blink cannot leave it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress; both flags are reset so onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    /**
     * @see AndromoActivity#onToolbarSwatchReady(int, int)
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        // -1 means no background color; the control color is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(controlsColor);
    }
    /**
     * @see AndromoActivity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Changes the player's shuffle mode.
     *
     * @param mode New player setting.
     * @param statusMessage An optional status message to display. Can be null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            // The mode is set on both this list and the service's list, then saved under
            // PLAYLIST_MODE so getDefaultPlaylistMode returns it next time.
            playlist.shuffleMode = mode;
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }
    /**
     * Changes the repeat mode in the playlist and the player.
     *
     * @param statusMessage An optional status message to display. Can be null.
     */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
            // The service gets the mode through its setter, the local list directly, and the value
            // is saved under REPEAT_MODE.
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
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }
    /**
     * Returns true if the given address differs from the last one whose info couldn't be fetched.
	 * @param previousHtml The address to check.
	 */
	private boolean isNewBadHtml(String previousHtml) {
		// A null address is never new. For example, with lastBadHtml equal to a stream's URI, that
		// stream returns false and its metadata is not fetched again.
		boolean isNewBad = previousHtml != null && !previousHtml.equals(lastBadHtml);
		return isNewBad;
	}

	/**
	 * Called by the track info helpers: the lookup is over, so nothing is left pending.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called by the track info helpers: a new track info dialog opens at the top.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info helpers before the dialog opens; dialog 2 needs nothing more.
	 */
	void prepareTrackInfoDialog() {
	}

	// *********************************************************************
	//		Interface method implementations
	// *********************************************************************
    /**
     * @see PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) // ignore blank space
            return;
        // A tap plays the row's track at once.
        playTrack(position);
        // Analytics values; the results are unused.
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * @see PlaylistAdapter.ItemContextMenuListener#onCreateItemContextMenu(ContextMenu, int)
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back;
        // with the flags as initialised, only track info and share are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone device, matching the check in setAsSound.
            if (ringtoneEnabled && isPhoneDevice())
                contextMenu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Actions for when the PlaylistManager returns from a task.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // autoPlay is decided before the list is replaced: true when the service has no
                // list or holds the list being replaced.
                boolean autoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getDefaultPlaylistMode();
                Playlist loadedList = Radio132104_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list becomes the activity's list, with repeat reset to OFF and
                    // the default shuffle mode.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // The order matters: the service is reconciled first, then the adapter shows
                    // the list and restores the scroll, then the list is saved.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (autoPlay) {
                        // The service is given the new list instance as well, so isPlaylistActive
                        // holds for the refresh below.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistActive()) {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (paused) {
                            if (blinkRunner != null)
                                blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here, since the expand
                // request already asked the manager to save.
                boolean autoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getDefaultPlaylistMode();
                Playlist loadedList = Radio132104_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after saving
            }
            else if ("com.fenvetor.virginia.Radio132104.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status text names a PlaylistStatus constant; only an expanding error
                    // hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }
    /**
     * Actions for when the SetRingtoneService returns from a task.
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Updates the cache states of the playlist's tracks.
     *
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; the background work reads this activity's playlist and
         * services through it.
         */
        Radio132104 activity;
        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the background pass changed something and the task
            // was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        /**
         * @see AsyncTask#onCancelled()
         */
        @Override
        protected final void onCancelled() {
        }
        /**
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // Needs both a playlist and the cache service; otherwise updated stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isNetworkEnabled = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                boolean isServicePlaylist = false;
                // An empty placeholder item, so matches() finds nothing unless the service is
                // playing this list.
                AudioItem serviceItem = AudioItem.empty();
                int itemCount;
                if (activity.audioService != null) {
                    isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isServicePlaylist)
                        serviceItem = activity.audioService.getCurrentItem();
                    itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameItem = item.matches(serviceItem);
                            // Only items the cache knows about have their flags and states
                            // checked.
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An item flagged as cached loses the flag when its file is gone.
                                // The file is only checked while CacheSettings.isCacheEnabled()
                                // is true; otherwise isInCache stays false and the flag is
                                // cleared.
                                if (cacheItem.pinned) {
                                    boolean isInCache = false;
                                    if (isNetworkEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            isInCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!isInCache) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    // A downloaded item not yet flagged gets the flag when its
                                    // file exists, or drops back to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isInCache = false;
                                        if (isNetworkEnabled) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                isInCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (isInCache)
                                            activity.audioCacheService.setFlag(fromUri, true);
                                        else
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams start downloading.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state for any item the service is not
                                    // actually playing is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isServicePlaylist || !isSameItem) {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The service's real state overrides the stored one for its current
                            // item: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isServicePlaylist && isSameItem) {
                                // check if this is actually playing or paused
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the pinned-flag and file checks run;
                    // playback states are left as stored.
                    itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean isInCache = false;
                                    if (isNetworkEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            isInCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!isInCache) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isInCache = false;
                                    if (isNetworkEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            isInCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (isInCache)
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    else
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed so onPostExecute can read it as a Boolean.
            return new Boolean(updated);
        }
    }
	// *********************************************************************
	//		Receiver classes
	// *********************************************************************
    /**
     * Actions for when the AudioService sends a broadcast.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // we are only interested in this if we are the current playlist
         	if (!isPlaylistActive()) {
         		return;
         	}
            // The state comes as the name of a PlaybackState constant and selects the UI update.
            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // While preparing, the pause button is shown early and the time and seekbar
                    // are reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the position on screen and starts blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the "no track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }
                // The item it should be showing as playing/current has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast itself; it goes to the seekbar when
                    // there is one, and to the label in both cases.
                    int progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the "no track" placeholder; while stopped, any
                // other title is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            }
            else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line.
                String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    /**
     * Receiver for broadcasts from the AudioCacheService.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
