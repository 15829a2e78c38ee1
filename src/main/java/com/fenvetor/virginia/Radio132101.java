/*
 * Runs a radio playlist screen: it builds the playlist from resource arrays or gets it from a
 * playlist manager service, shows it in a RecyclerView, and sends play, pause, stop, previous and
 * next requests to an audio service as action intents. The audio service is bound in onStart and
 * unbound in onStop. When the binding arrives, the activity hands over its playlist, or takes the
 * service's instance if both describe the same list, and may auto-play a track. Local broadcasts
 * from the audio service drive the buttons, title, time label and seek bar, while manager
 * broadcasts deliver loaded or expanded playlists through the manager's static current-playlist
 * slot. Context menu entries start track info lookups shown through two dialogs, cache downloads,
 * and setting a track as ringtone, notification or alarm sound after permission checks.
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

import com.fenvetor.virginia.Playlist.PlaylistBuilder;
import com.fenvetor.virginia.Playlist.RepeatMode;
import com.fenvetor.virginia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio132101 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Resource id used for the app name in share text; -1 means not looked up yet, and onCreate
     * fills it once from AppInfo.getAppNameResId.
     */
    int fallbackNameId = -1;
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio132101_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Builds the name by lowercasing "Radio" and appending "_event", so the result is always
     * "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
    private static ParentChecker parentHelper = new ParentChecker();
    private static boolean defaultFlag = true;

    /**
     * Null until the service connection delivers it, and set back to null in onDestroy, so every
     * use below checks it first.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef yields the service object; the null checks that follow guard
            // every later use of the result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // A service already paused on this same playlist starts the blinking time label, so
            // the paused state shows as soon as the screen binds.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler != null){ blinkHandler.start(); }
            }
            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three outcomes: a service with no playlist, or an empty one, receives this
                // activity's list without auto start; a service on the same list gives its own
                // instance back, so the index and state shown match what the service plays; a
                // service on a different non-empty list is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play is allowed only when the service is stopped, or paused on some other
                // list. If it is playing anything, or paused on this list, opening the screen
                // never restarts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track from the launch intent wins over the generic pending flag,
                // which plays track 0. Both markers are cleared after one attempt, even when
                // canAutoPlay was false, so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        // Only the bound flag drops here; audioService keeps its last reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName arg0) { audioServiceBound = false; }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is first switched to the shared cache file and then asked, through
            // loadIfNotMissing, about this screen's own cache file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132101_cache.dat");
        }
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache binding also drops the queued loader task reference.
            pendingTask = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Acts on state, position, now-playing text and error broadcasts; TRACK_CHANGED is registered
     * in onStart but matches no branch here. Every broadcast is ignored while the service is not
     * on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;
            if("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState; a missing or
                // unknown name makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: updatePlayPauseButtons(false);
                        if(blinkHandler != null){
                            blinkHandler.start();
                        }
                        break;
                    // Playing stops the blink and forces the label visible, because the blink may
                    // have left it hidden on an off tick.
                    case Playing: refreshPlaybackUi(); updatePlayPauseButtons(true);
                        if(blinkHandler != null && timeView != null){
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped: updatePlayPauseButtons(false);
                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset to zero.
                        if(seekBar == null){ seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if(seekBar != null){ seekBar.setProgress(0); }
                        setTimeText("0:00");
                        if(blinkHandler != null && timeView != null){
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked when stopping, except while it shows the no_track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets the time and seek bar to
                    // zero, before any position broadcast arrives.
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkHandler != null && timeView != null){
                            blinkHandler.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) { seekBar.setProgress(0); } setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPos;
                if(seekBar != null){
                    // Both branches read the same SEEK_POSITION extra; only the seek bar update
                    // depends on the bar existing.
                    seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else{
                    seekPos = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. With the service stopped,
                // a real text is blanked instead, unless the title already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Routes playlist manager results; PLAYLIST_SAVED is registered in onStart but has no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded(intent);
            } else if("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt by asking the
                // manager to expand it from resources.
                expandPlaylist();
            } else if("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded(intent);
            } else if("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.ERROR".equals(action)) {
                onPlaylistError(intent);
            }
        }
    }

    private void onPlaylistLoaded(Intent intent) {
        // Computed before the playlist field is replaced, so it compares the service against the
        // old list. It is also true when the service has no playlist at all, not only when it
        // plays this one.
        boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist));
        // Every load resets repeat to OFF, while shuffle comes from currentShuffleMode, which
        // prefers the saved PLAYLIST_MODE preference.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = currentShuffleMode();
        // The loaded list is read from the manager's static slot, not from the broadcast intent; a
        // null slot makes this whole handler do nothing.
        Playlist loadedPlaylist = Radio132101_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            // The loaded list is written back through the manager right away, which also puts it
            // into the manager's static slot.
            savePlaylist();
            if(audioIsPlaying) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
            refreshPlaybackUi();
            // Restores the paused blink, which the UI refresh above does not start.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler != null){ blinkHandler.start(); }
            }
        }
    }

    private void onPlaylistExpanded(Intent intent) {
        // Same check as in onPlaylistLoaded, taken before the playlist field is replaced.
        boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedPlaylist = Radio132101_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Unlike a load, no save is started here, because the expand request already asked the
            // manager to save afterwards.
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            if(audioIsPlaying) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
        // The refresh spinner is hidden even when no expanded list came back.
        hideRefreshAction();
    }

    // Keeps the service's current track and state when it switches to the given playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a service and a list; otherwise the service is not touched.
        if(audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // A service with no playlist skips the index matching and just receives the loaded
            // list below.
            if(audioPlaylist != null){
                Playlist.prepare();
                // The comparison uses the playlist field, which the callers have already set to
                // the loaded list. A service list equal to it only has its playback state copied;
                // a service list that is not even the same list makes the method return without
                // handing anything over.
                if(!audioPlaylist.isEqualTo(playlist)) {
                    if(!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the loaded list, first as an
                    // item and then by URI. Example: service index -1 with a current item at
                    // position 3 of the loaded list gives 3.
                    int playlistIndex = audioPlaylist.getCurrentIndex();
                    if(playlistIndex == -1 ||
                       !AudioItem.areSame(audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = loadedPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range, for instance when the item was not
                    // found, leaves the loaded list's own current index as it was.
                    if(loadedPlaylist.isValidIndex(playlistIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copying the service state lets the list rows show playing or paused correctly
                // for the new instance.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void onPlaylistError(Intent intent) {
        String statusMessage = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
        if(statusMessage != null) {
            // Only ERROR_EXPANDING has an effect, hiding the spinner; a status name that is not a
            // PlaylistStatus makes valueOf throw.
            PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
            switch(status) {
                case ERROR_EXPANDING:
                    hideRefreshAction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set in onCreate and needed by onStart and onStop, which register and unregister all three
     * receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's list; it may be replaced by the service's instance or by a list from the
     * manager, so code should not cache references to it.
     */
    private Playlist playlist;
    /**
     * Set on a fresh launch not coming from a notification; consumed once by the service
     * connection or refreshPlaylistView to play track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none; taken before
     * autoPlayPending.
     */
    private int autoPlayTrack;
    /**
     * audioServiceBound marks a live connection and bindRequested a call to bindService still
     * waiting for it; together they keep onStart from binding twice and let onStop unbind in
     * either case.
     */
    private boolean audioServiceBound;
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle; saved and restored across recreation.
     */
    private String statusText;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;

    /**
     * URI compared by hasChangedHtml before a stream info lookup; saved and restored with the
     * instance state.
     */
    volatile String lastBad7Html;
    /**
     * True while the track info dialog should be open; cleared by that dialog's OK button or
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up for the progress dialog; saved as a parcelable, so a
     * pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask playlistTask;
    private PlaylistLoader pendingTask;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast;

    private int swatchColor;
    private int primaryColor;
    private int secondaryColor;
    /**
     * These flags decide which context menu entries are added and which selections act; in this
     * class share defaults to on and the three sound types to off.
     */
    private boolean shareAllowed;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean showShareAction;
    /**
     * Whether the track list is built by the playlist manager; decides between load, expand and
     * save requests in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Flipped on every blink tick, so alternate ticks show and hide the time label.
     */
    private boolean blinkVisible;
    /**
     * Progress runnable, kept in a field so the same instance can be removed before it is posted
     * again.
     */
    private Runnable progressUpdater;
    private final Handler handler;
    private BlinkTimer blinkHandler;

    /**
     * Refresh menu item, or null before the menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
     * it later.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needsRefresh;

    private int lastRotation;
    /**
     * Menu type and track position waiting on a permission step, or -1 when nothing waits; they
     * carry the choice across the write-settings screen and the runtime permission dialog.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;

    public Radio132101() {
		primaryColor = -536870913;
		secondaryColor = -536870913;
		shareAllowed = true;
		showShareAction = true;
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
		alarmAllowed = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		// Shows the service position on the seek bar and time label, then posts itself again 1000
		// ms later only while the service is playing, so the chain ends by itself on pause or
		// stop. A position of -1 shows "0:00".
		progressUpdater = new Runnable() { @Override public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPos = audioService.getPosition();
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
                    } else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
                    }
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
                    }
                } else {
					int seekPos = audioService.getPosition();
					if(seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
                    } else {
						setTimeText("0:00");
                    }
					if(audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
                    }
                }
            }
        } };
		// Each tick toggles the time label between visible and invisible; the tick rate belongs to
		// BlinkTimer.
		blinkHandler = new BlinkTimer(new Runnable() { @Override public final void run() {
			if(timeView != null){
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        } });
		// A Handler created with no Looper argument uses the constructing thread's looper, which
		// for an activity is the main thread, so runnables posted later run on the UI thread.
		handler = new Handler();
		startProgress = false;
		needsRefresh = false;
		lastRotation = -1;
		autoPlayTrack = -1;
		playerMode = PlayerType.STREAM;
		toast = null;
		playlistExpandable = false;
		autoPlayPending = false;
		audioServiceBound = false;
		bindRequested = false;
		cacheBound = false;
		configChanging = false;
		showingTrackInfo = false;
		trackInfoView = null;
		trackInfoScrollY = 0;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		pendingTrackItem = null;
		trackInfoTask = null;
	}

    @Override public void onClick(View v) {
        if(v == null) { return; }
        int id = v.getId();
        if(id == R.id.play) {
            // Play hands the activity's list to the service first, then asks it to play the list's
            // current index, or index 0 when there is no list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            // While the service is on this list it moves tracks itself; otherwise only the local
            // list's index moves and the rows redraw, with nothing played.
            if(isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and SEQUENTIAL switches
            // to SHUFFLE.
            if(currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the current
            // mode counts as OFF, so the first tap picks ONE_TRACK.
            switch(playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                case OFF:       setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Context entries carry the track position as item id and the action as group id, as built
        // in onCreateItemContextMenu; an id of -1 goes to the base class.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch(type){
            case 1:
                // Types 1, 2 and 3 set a ringtone, a notification sound or an alarm sound. Both
                // paths store the type and position as pending; write-settings access comes first
                // when missing, then storage permission.
                if(ringtoneAllowed){
                    if(canWriteSettings()){
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if(notificationAllowed){
                    if(canWriteSettings()){
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if(alarmAllowed){
                    if(canWriteSettings()){
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if(shareAllowed){
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String shareMessage = formatListeningTo(audioItem);
                            // An item that formats to empty text is shared as the listening_to
                            // string with the app name.
                            if(shareMessage.length() == 0){
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else{
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null){
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // The item is stored as pending and dialog 3 is shown; the lookup itself
                        // starts in onPrepareDialog for that dialog.
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    // Download then play, for downloadable items that are not live streams. The
                    // play intent carries the track index, player type, playlist id, manager
                    // prefix and title, plus a nested pending intent that asks the manager to load
                    // the playlist file; each pending intent gets its own request code from
                    // RequestCodes.next().
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
                        int requestCode = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        if(listToPlay != null){
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132101_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()){
                            playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio132101_PlaylistManager.createLoadIntent(this, "Radio132101_playlist.json");
                        playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent nothing is downloaded; the user sees an error
                        // and the entry still counts as handled.
                        if(playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the call directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same pending intent starts the cache
                        // service.
                        if(audioCacheService != null){
                            audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent runIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            runIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            runIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                            runIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(runIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only, with no autoplay; live streams and items that are not
                    // downloadable are skipped.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null){
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                if(playlist != null && audioCacheService != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 16:
                if(audioService != null && playlist != null){
                    boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this same list; other rows do nothing.
                    boolean currentTrack = sameAudioPlaylist && playlist.isCurrentIndex(position);
                    if(currentTrack){
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null){
                    boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = sameAudioPlaylist && playlist.isCurrentIndex(position);
                    if(currentTrack){
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if(audioService != null && playlist != null){
                    boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = sameAudioPlaylist && playlist.isCurrentIndex(position);
                    boolean forceProgressUpdate = false;
                    // The current track resets the service player and zeroes its saved cache
                    // progress; any other row only zeroes progress, and only with a bound cache
                    // service. Rows redraw only when something changed.
                    if(currentTrack){
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if(audioCacheService != null){
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        forceProgressUpdate = true;
                    } else if(audioCacheService != null){
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        forceProgressUpdate = true;
                    }
                    if(forceProgressUpdate){
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null){ adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        // Deletion goes straight to a bound cache service or, without one, through
                        // a DELETE intent.
                        if(audioCacheService != null){
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Both group ids 14 and 15 simply play the chosen track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override protected void onStop() {
		super.onStop();
		// An expandable list is saved when leaving, unless the manager is already saving or
		// expanding, so two writes do not overlap.
		if(playlistExpandable){
			if(!Radio132101_PlaylistManager.isSavingOrExpanding(this)){
				savePlaylist();
			}
        }
		if(playlistTask != null){
			playlistTask.cancel(true);
			playlistTask = null;
        }
		// Unbinding also runs when the bind was only requested, since bindService has registered
		// the connection even before it connects.
		if(audioServiceBound || bindRequested){
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
        }
		// Receivers are unregistered and nulled, so the matching onStart registers each of them
		// once again.
		if(audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }
		if(setRingtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }
		if(playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }
		// View fields are dropped here; the lazy lookups in setTrackTitle, the Stopped branch and
		// the progress runnable find them again.
		titleView = null;
		seekBar = null;
		// Leaving the screen stops the blink with the label visible and ends the progress chain.
		if(blinkHandler != null){
			blinkHandler.stop();
			if(timeView != null){ timeView.setVisibility(View.VISIBLE); }
		}
		if(timeView != null){ timeView.removeCallbacks(progressUpdater); }
		hideRefreshAction();
    }

    @Override protected void onStart() {
		super.onStart();
		// The player type is read fresh from preferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither a connection nor a pending bind exists; the bind intent uses the
		// START action with the player type extra.
		if(!audioServiceBound && !bindRequested){
			bindRequested = true;
			Intent startIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		if(audioServiceReceiver == null){
			// The service receiver listens for state, text, position, track and error actions in
			// the default category.
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null){
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.virginia.Radio132101.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null){
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// A no-op until the service is bound to this list; after a restart with the connection
		// still alive it brings the controls up to date.
		refreshPlaybackUi();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132101_activity_title);
		// The control bar is inflated into the music_controls stub from radio_controls; a failed
		// inflate hides the stub.
		ViewStub controlViewStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlViewStub != null){
			controlViewStub.setLayoutResource(R.layout.radio_controls);
			controlViewStub.setInflatedId(View.NO_ID);
			View controlView = controlViewStub.inflate();
			if(controlView == null){
				controlViewStub.setVisibility(View.GONE);
			}
        }
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if(playButton != null){ playButton.setOnClickListener(this); }
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if(pauseButton != null){ pauseButton.setOnClickListener(this); }
		if(stopButton == null){ stopButton = (ImageButton)findViewById(R.id.stop); }
		if(stopButton != null){ stopButton.setOnClickListener(this); }
		// The list view must exist in the layout; later code calls playlistView.getAdapter()
		// without a null check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if(fallbackNameId == -1){
			fallbackNameId = AppInfo.getAppNameResId(this);
        }
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A lookup counts as in progress when the info dialog was showing or an item was still
			// pending; that is used below to pick the playlist's max age.
			gettingTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null){
				gettingTrackInfo = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null){
				setTrackTitle(statusText);
            }
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		boolean startPaused = false;
		Intent hostIntent = getIntent();
		if(hostIntent != null){
			// The AutoPlayTrack extra is honoured only on a fresh launch, and a launch from a
			// notification never sets autoPlayPending. Example: AutoPlayTrack 2 with no saved
			// state sets autoPlayTrack to 2, which plays when the service connects and canAutoPlay
			// holds.
			autoPlayTrack = savedInstanceState == null ? hostIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startPaused = hostIntent.getBooleanExtra("fromNotification", false);
        }
		if(savedInstanceState == null && !startPaused){
			autoPlayPending = true;
        }
		// With the manager idle, an expandable list is loaded from its stored file, and any other
		// list is built directly from the resource arrays.
		if(!Radio132101_PlaylistManager.isLoadingOrExpanding(this)){
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132101_track_types,
                    R.array.Radio132101_track_files);
			if(playlistExpandable){
				needsRefresh = true;
				// The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, or 0 while track
				// info is shown or pending.
				long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
				loadPlaylist(maxAgeMillis);
			} else {
				PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				String listId = "Radio132101/radio_playlist_516165_504518_132101";
				builder.folder = listId;
				builder = builder.addTracks(this,
                        R.array.Radio132101_track_files,
                        R.array.Radio132101_track_titles,
                        R.array.Radio132101_track_descriptions,
                        R.array.Radio132101_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				// The list id is the activity class name, the same id expandPlaylist uses, so both
				// ways of building give the list the same id.
				String activity = getClass().getName();
				builder.id = activity;
				playlist = builder.build();
				refreshPlaylistView();
            }
        } else {
			// While the manager is busy no new request is sent; the outcome arrives later by
			// broadcast, and only the spinner is shown if it is expanding.
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132101_track_types,
                        R.array.Radio132101_track_files);
				needsRefresh = playlistExpandable;
            }
			if(Radio132101_PlaylistManager.isExpanding(this)){
				updateRefreshAction();
            }
        }
		// Volume keys adjust the music stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null){
			// The current rotation is stored for later comparison; it stays -1 when no display is
			// returned.
			lastRotation = display.getRotation();
        }
		// -1 asks applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(-1);
    }

    @Override protected void onRestart() {
		super.onRestart();
		// On return, an expandable list is synced again: EXPANDED status starts a new expansion,
		// SAVED loads the stored file with a one-day max age, and other statuses do nothing.
		if(playlistExpandable){
			AdManager.resume();
			PlaylistStatus status = Radio132101_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
            } else if(status == PlaylistStatus.SAVED){
				loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override public void onBackPressed() {
		super.onBackPressed();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
		// Only marks that a configuration change is retaining state; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys mirror those read in onCreate; the pending item is stored only when present, so a
		// restore without it gets null.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is open, otherwise the
		// last stored value is kept.
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null){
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override protected void onResume() {
		super.onResume();
    }

    @Override protected void onPause() {
		super.onPause();
		// Pausing stores the list's scroll position and the playlist's state and index.
		savePlaybackState();
		configChanging = false;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu type passed to requestPermissions; type 3 maps to ringtone
		// type 4, the alarm value in ringtoneTypeName. The pending values are cleared after every
		// result, granted or not.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 1);
                }
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 2);
                }
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 4);
                }
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// 50 is the request code requestWriteSettings uses for the system write-settings
			// screen. With access now granted, the saved choice moves on to the storage permission
			// step; otherwise it is dropped.
			case 50:
				if(canWriteSettings()){
					if(pendingPermissionType != -1 && pendingPermissionTrack != -1){
						requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
                }
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onToolbarSwatchReady(int color, int actionBarColor) {
		// -1 means no swatch; a real color tints the control bar before the toolbar colors are
		// applied.
		if(color != -1){
			swatchColor = color;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null){
				linearLayout.setBackgroundColor(swatchColor);
            }
        }
		applyToolbarColors(actionBarColor);
    }

    @Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem shareItem;
		// The share item is forced into the toolbar as an action with its own icon, or removed
		// entirely.
		if(showShareAction){
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
        }
		// The refresh item is kept only for expandable lists; a spinner requested earlier, while
		// no menu existed, is shown now.
		if(needsRefresh){
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgress){
				updateRefreshAction();
            }
        } else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// Going to the current track only shows the no_current_track message, whatever the
				// state.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:{
				// Refresh stores the scroll and playback state before asking the manager to expand
				// the list again.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.share:{
				String altText = "";
				// The share text prefers what the service has loaded: the listening_to text with
				// its now-playing title, plus the item's URI when shareable. Example: title "News"
				// and shareable URI U give the listening_to text for "News", a space, then U.
				if(audioService != null && audioService.hasTrack()) {
					String playingTitle = audioService.getNowPlayingText();
					if(playingTitle != null && playingTitle.length() > 0
							&& !playingTitle.equals(getString(R.string.no_track))) {
						altText = getString(R.string.listening_to, playingTitle);
                    }
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasShareableUri()) {
						if(altText.length() > 0) {
							altText += " ";
                        }
						altText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					altText = formatListeningTo(audioItem);
                }
				if(altText.length() == 0) {
					altText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                }
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, altText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.repeat_mode_off:
				// Repeat entries act only when a list exists and are otherwise passed to the base
				// class.
				if(playlist != null){
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null){
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null){
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Shuffle entries leave handled false, so after changing the mode they are also passed
			// to the base class.
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.stop:
				// Stop counts as handled even when no service is bound.
				if(audioService != null){
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
                }
				handled = true;
				break;
			default:
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) { return true; }
			return false;
        }
        return true;
    }

    @Override public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		// Entries are added only for a valid position; group id names the action and item id
		// carries the position, as onContextItemSelected expects.
		if(playlist != null && playlist.isValidIndex(id)){
			AudioItem item = playlist.getItem(id);
			if(item != null){
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, while notification and alarm entries do
			// not.
			if(ringtoneAllowed && hasTelephony()){
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed){
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed){
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed){
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override public final void onItemClick(int id) {
		// Negative positions are ignored.
		if(id < 0){ return; }
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
    }

    @Override protected Dialog onCreateDialog(final int id) {
		switch(id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill
				// it; closing it by OK or cancel clears showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
                        } })
						.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
                        } })
						.create();
			}
			case 3:
				// Dialog 3 is an indeterminate progress dialog; cancelling it cancels a running
				// lookup and removes the dialog so it is created again next time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null){
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
                    }
                } });
				return progressDialog;
            default:
				return super.onCreateDialog(id);
		}
    }

    @Override protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each section (artist, album, year, trackInfoShoutcast, description) shows its
			// heading, divider line and text only when its string is non-empty, and hides all
			// three otherwise. An empty title shows track_has_no_title.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					titleTextView.setText(text);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView entryTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null){
						heading.setVisibility(View.VISIBLE);
                    }
					if(line != null){
						line.setVisibility(View.VISIBLE);
                    }
					if(entryTextView != null){
						entryTextView.setText(trackInfoArtist);
						entryTextView.setVisibility(View.VISIBLE);
                    }
                } else {
					if(heading != null){
						heading.setVisibility(View.GONE);
                    }
					if(line != null){
						line.setVisibility(View.GONE);
                    }
					if(entryTextView != null){
						entryTextView.setVisibility(View.GONE);
                    }
                }
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				entryTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if(heading != null){
						heading.setVisibility(View.VISIBLE);
                    }
					if(line != null){
						line.setVisibility(View.VISIBLE);
                    }
					if(entryTextView != null){
						entryTextView.setText(trackInfoAlbum);
						entryTextView.setVisibility(View.VISIBLE);
                    }
                } else {
					if(heading != null){
						heading.setVisibility(View.GONE);
                    }
					if(line != null){
						line.setVisibility(View.GONE);
                    }
					if(entryTextView != null){
						entryTextView.setVisibility(View.GONE);
                    }
                }
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				entryTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null){
						heading.setVisibility(View.VISIBLE);
                    }
					if(line != null){
						line.setVisibility(View.VISIBLE);
                    }
					if(entryTextView != null){
						entryTextView.setText(trackInfoYear);
						entryTextView.setVisibility(View.VISIBLE);
                    }
                } else {
					if(heading != null){
						heading.setVisibility(View.GONE);
                    }
					if(line != null){
						line.setVisibility(View.GONE);
                    }
					if(entryTextView != null){
						entryTextView.setVisibility(View.GONE);
                    }
                }
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				entryTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if(heading != null){
						heading.setVisibility(View.VISIBLE);
                    }
					if(line != null){
						line.setVisibility(View.VISIBLE);
                    }
					if(entryTextView != null){
						entryTextView.setText(trackInfoShoutcast);
						entryTextView.setVisibility(View.VISIBLE);
                    }
                } else {
					if(heading != null){
						heading.setVisibility(View.GONE);
                    }
					if(line != null){
						line.setVisibility(View.GONE);
                    }
					if(entryTextView != null){
						entryTextView.setVisibility(View.GONE);
                    }
                }
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				entryTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0){
					if(heading != null){
						heading.setVisibility(View.VISIBLE);
                    }
					if(line != null){
						line.setVisibility(View.VISIBLE);
                    }
					if(entryTextView != null){
						entryTextView.setText(trackInfoDescription);
						entryTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null){
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would have no content height to scroll
							// into.
							scrollView.post(new Runnable() { @Override public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
                            } });
                        }
                    }
                } else {
					if(heading != null){
						heading.setVisibility(View.GONE);
                    }
					if(line != null){
						line.setVisibility(View.GONE);
                    }
					if(entryTextView != null){
						entryTextView.setVisibility(View.GONE);
                    }
                }
				return;
            }
        } else if(id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if(audioItem != null){
				// Live streams use a stream info task only when the URI differs from lastBad7Html;
				// otherwise track info opens at once with ShoutcastInfo.empty().
				if(audioItem.type.isLiveStream()){
					if(hasChangedHtml(audioItem.uri)){
						pendingTrackItem = audioItem;
						StreamInfoTask.DownloadListener taskListener = new LookupResultListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
					pendingTrackItem = audioItem;
					TrackInfoCallback remoteListener = new TrackInfoReceiver(this, audioItem);
					// Other items read metadata either from a bundled asset file or from the
					// remote URI, with results sent to a TrackInfoReceiver.
					if(audioItem.isAsset()){
						AssetInfoTask assetInfoTask = new AssetInfoTask(remoteListener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = audioItem.uri;
							// Asset paths are the folder, a slash and the item URI. Example:
							// folder "F" and URI "a.mp3" open "F/a.mp3"; an empty folder leaves
							// the URI as it is.
							String path = playlist != null ? playlist.folder
									: "Radio132101/radio_playlist_516165_504518_132101";
							if(path != null && !"".equals(path)) {
								uri = path + "/" + uri;
                            }
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
							// A failed open clears the pending lookup and posts a TrackInfoApplier
							// for the item on the UI handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null){
								handler.post(new TrackInfoApplier(this, audioItem));
                            }
                        }
                    } else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
				// With no pending item, the progress dialog is removed and an error toast shown. This
				// is posted so it happens after the current prepare call returns.
				if(handler != null){
					handler.post(new TrackInfoFailureHandler(this));
                }
            }
        }
    }

    @Override protected void onDestroy() {
		// A running lookup is cancelled, and the pending item and service reference are dropped,
		// before the base teardown.
		if(trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
        }
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
    }

    private boolean hasChangedHtml(String uri){
        // True only for a non-null URI that differs from lastBad7Html; a null URI gives false.
        if(uri != null && !uri.equals(lastBad7Html)){
            return true;
        } else{
            return false;
        }
    }

    // Called by the track info helpers: the lookup is over, so nothing is left pending.
    void cancelSearchToast(){
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // Called by the track info helpers: a new dialog 2 opens at the top.
    void trackInfoSetDisplayedValues(){
        trackInfoScrollY = 0;
    }

    // Called by the track info helpers before dialog 2 opens; the controls need no change.
    void freezePlayPause(){
    }

    private boolean isCachedFileAvailable(String filePath){
        // True only with a bound cache service, a non-empty file name, and a file that exists at
        // the path the service maps that name to.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private void applyToolbarColors(int toolbarColor){
        // With -1, the toolbar theme's text color becomes the primary color; if the theme
        // attribute does not resolve, primaryColor keeps its earlier value.
        if(toolbarColor == -1){
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = toolbarTextColor;
                primaryColor = toolbarTextColor;
            }
        } else{
            primaryColor = toolbarColor;
        }
        // The secondary color starts equal to the primary and is replaced by the theme's tint
        // color when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0){
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and
        // replaces their color; the title and time text take the same color.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if(playBtn != null){
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if(pauseBtn != null){
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null){
            textView.setTextColor(primaryColor);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if(timeTextView != null){
            timeTextView.setTextColor(primaryColor);
        }
        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if(stopBtn != null){
            stopBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String message){
        // statusText is updated even when the view is missing, so the text is still saved with the
        // instance state.
        statusText = message;
        if(titleView == null){
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null){
            titleView.setText(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service, the local list and the shared REPEAT_MODE
        // preference; commit writes synchronously.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        // Shuffle is set on both the local list and the service's list, which may be the same
        // object, then saved as PLAYLIST_MODE.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist(){
        Intent loadIntent = new Intent("com.fenvetor.virginia.Radio132101.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132101_PlaylistManager.class);
        // An empty list with the same folder and id as onCreate's is put into the manager's static
        // slot first, and the EXPAND request then names the resource arrays to fill it from. The
        // result comes back as a PLAYLIST_EXPANDED broadcast and is read from the same slot.
        PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String listId = "Radio132101/radio_playlist_516165_504518_132101";
        builder.folder = listId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist myPlaylist = builder.build();
        Radio132101_PlaylistManager.setCurrentPlaylist(myPlaylist);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132101_track_files);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132101_track_titles);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132101_track_descriptions);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132101_track_types);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132101_playlist.json");
        // The manager is asked to save after expanding, which is why onPlaylistExpanded does not
        // save.
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // Shows the spinner now, or marks it for when the menu is created.
        updateRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis){
        // Asks the manager for the stored list with the given max age; the answer is a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.fenvetor.virginia.Radio132101.PlaylistManager.action.LOAD",
                null, this, Radio132101_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132101_playlist.json");
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvetor.virginia.Radio132101.PlaylistManager.action.SAVE",
                null, this, Radio132101_PlaylistManager.class);
        // The SAVE intent carries only the file name; the list itself goes through
        // setCurrentPlaylist, which runs before the service is started.
        saveIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132101_playlist.json");
        Radio132101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistView() {
        if(playlistView == null) {
            return;
        }
        // The first call creates the adapter, and later calls only swap in the current list.
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132101));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first row stored by savePlaybackState, or row 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another list,
                // which is the same rule as canAutoPlay in the service connection.
                if(audioService.isStopped() || audioService.isPaused() && !sameAudioPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither marker set there is nothing to play and the method ends.
                if(!autoPlayPending) {
                    return;
                }
                boolean sameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAudioPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item adds "
     * " and its URI. Without a title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as is.
     */
    private String formatListeningTo(AudioItem item){
        String title = "";
        if(item != null){
            String uri = item.uri;
            String itemTitle = item.title;
            if(itemTitle != null && itemTitle.length() > 0){
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveArtist || haveAlbum || haveYear){
                    title += " (";
                    if(haveArtist){
                        title += artist;
                        if(haveAlbum){
                            title += ", " + album;
                        }
                        if(haveYear){
                            title += ", " + year;
                        }
                    } else if(haveAlbum){
                        title += album;
                        if(haveYear){
                            title += ", " + year;
                        }
                    } else{
                        if(haveYear){
                            title += year;
                        }
                    }
                    title += ")";
                }
                if(item.hasShareableUri()){
                    if(title.length() > 0){
                        title += " ";
                    }
                    title += item.uri;
                }
            } else{
                if(uri != null && uri.length() > 0){
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private Playlist.ShuffleMode currentShuffleMode(){
        // Order of preference: the saved PLAYLIST_MODE, then the local list's mode, then the
        // service's, then SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
        String savedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null){
            if(playlist != null){
                return playlist.shuffleMode;
            }
            if(audioService != null){
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void playTrack(int position) {
		if(playlist != null) {
			// The index is set on the list even when nothing plays. The item comes from the
			// adapter, so without an adapter, or without a service, no play request is sent.
			playlist.setCurrentIndex(position);
        }
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(item != null){
			if(audioService != null){
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView makes refreshPlaybackUi set the title from the service again,
				// because it writes the title only when titleView is null.
				titleView = null;
				// A missing binding is requested with the same play intent, and the connection
				// callback updates the UI once it arrives.
				if(!audioServiceBound){
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else{
					refreshPlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service is on this list; in every other
		// case the play button shows. Exactly one of the two stays visible.
		if(playing && isPlayingThisPlaylist()){
			if(playButton == null){
				playButton = (ImageButton)findViewById(R.id.play);
            }
			if(playButton != null){
				playButton.setVisibility(View.GONE);
            }
			if(pauseButton == null){
				pauseButton = (ImageButton)findViewById(R.id.pause);
            }
			if(pauseButton != null){
				pauseButton.setVisibility(View.VISIBLE);
            }
        } else{
			if(playButton == null){
				playButton = (ImageButton)findViewById(R.id.play);
            }
			if(playButton != null){
				playButton.setVisibility(View.VISIBLE);
            }
			if(pauseButton == null){
				pauseButton = (ImageButton)findViewById(R.id.pause);
            }
			if(pauseButton != null){
				pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
    	Playlist audioPlaylist = null;
    	if(audioService != null) {
    		audioPlaylist = audioService.getPlaylist();
    	}
    	// Despite its name, this checks only that the service holds the same list as this
    	// activity, not that anything is playing.
    	if(audioService != null && playlist != null && playlist.isSameAs(audioPlaylist)) { return true; }
        return false;
    }

    private void setTimeText(String timeText) {
		// The label is found lazily, since onCreate never looks it up.
		if(timeView == null){
			timeView = (TextView)findViewById(R.id.time_current);
        }
		if(timeView != null){
			timeView.setText(timeText);
        }
    }

    private void refreshPlaybackUi(){
		// Does nothing unless the service holds this list. With a track, the title is filled when
		// needed, the time set, and the progress chain restarted; removing the runnable first
		// prevents two chains running side by side.
		if(audioService != null && isPlayingThisPlaylist()){
			if(audioService.hasTrack()){
				if(titleView == null){
					setTrackTitle(audioService.getNowPlayingText());
                }
				int seekPos = audioService.getPosition();
				if(seekPos != -1){
					setTimeText(TimeFormatter.format(seekPos));
                } else{
					setTimeText("0:00");
                }
				if(audioService.isPlaying() && timeView != null){
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
                }
            } else{
				setTimeText("0:00");
            }
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a valid position and an item that is not
        // a live stream; type 1, the ringtone, also needs telephony. The item, folder and type go
        // to SetRingtoneService.
        if(Environment.MEDIA_MOUNTED.equals(storageState)){
            if(playlist != null){
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position)){
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null){
                    if(audioItem.type.isLiveStream()){
                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else{
                        if(hasTelephony() || ringtoneType != 1){
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else{
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getAppPrefs(){
        // This shared file holds the REPEAT_MODE and PLAYLIST_MODE settings, unlike
        // getPreferences, which is private to this activity and holds the list position.
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if(layoutManager != null){
            int firstVisibleItemPosition = 0;
            // The first fully visible row is stored, with -1 from an empty or unlaid list saved as
            // 0; the playlist's state name and current index are stored too.
            firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItemPosition == -1){
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null){
                    prefsEditor.putInt("listIndex", firstVisibleItemPosition);
                    if(playlist != null){
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean hasTelephony(){
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise the phone type must not
        // be PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The lookup counts as finished at once; the dialog work is posted to the UI handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // Only an object other than the ShoutcastInfo.empty() instance adds stream
                    // lines. The song title is appended after two line breaks, and status text
                    // reads online for any non-zero status. Example: item "Morning" and song
                    // "Tune" give "Morning", a blank line, then "Tune".
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + shoutcastInfo.getSongTitle();
                        }
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache entries of every playlist track with the cache settings and the
     * service's current track in the background, and reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio132101 radio;

        @Override protected final Boolean doInBackground(Object... params)  {
        boolean updated = false;
        if(radio.playlist != null && radio.audioCacheService != null){
            // Both cache settings are read once, before the loop.
            boolean keepCachedFiles = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
            if(radio.audioService != null){
                boolean sameAudioPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                // Only a service on this same list supplies its current item; otherwise
                // AudioItem.empty() is compared with each row.
                AudioItem currentItem = sameAudioPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int listSize = radio.playlist.size();
                // The loop checks for cancellation before each item and stops early when the task
                // is cancelled.
                for(int i = 0; i < listSize && !isCancelled(); ++i){
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if(audioItem != null){
                        String uri = audioItem.uri;
                        boolean currentTrack = audioItem.matches(currentItem);
                        if(radio.audioCacheService.isInCache(uri)){
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A pinned entry is unpinned when caching is off or its file is
                            // missing.
                            if(cacheItem.pinned){
                                if(!(keepCachedFiles && radio.isCachedFileAvailable(cacheItem.fileName))){
                                    radio.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                if(keepCachedFiles && radio.isCachedFileAvailable(cacheItem.fileName)){
                                    radio.audioCacheService.setFlag(uri, true);
                                } else{
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when auto download is on; an entry
                            // marked playing or streaming that is not the service's current track
                            // is set to STOPPED.
                            if(downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
                                    radio.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!sameAudioPlaylist || !currentTrack)) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track takes STREAMING or PLAYING while playing, or
                        // PAUSED while paused.
                        if(sameAudioPlaylist && currentTrack){
                            if(radio.audioService.isPlaying()){
                                if(radio.audioService.isStreaming()){
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else{
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if(radio.audioService.isPaused()){
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else{
                // Without a service only the pin and download fix-ups run; entries needing no
                // change skip the update flag through continue.
                int listSize = radio.playlist.size();
                for(int i = 0; i < listSize && !isCancelled(); ++i){
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if(audioItem != null){
                        String uri = audioItem.uri;
                        if(radio.audioCacheService.isInCache(uri)){
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if(cacheItem.pinned){
                                if(keepCachedFiles && radio.isCachedFileAvailable(cacheItem.fileName)){
                                    continue;
                                }
                                radio.audioCacheService.setFlag(uri, false);
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                if(keepCachedFiles && radio.isCachedFileAvailable(cacheItem.fileName)){
                                    radio.audioCacheService.setFlag(uri, true);
                                } else{
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else{
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
            }
        }
        return updated;
        }
        @Override protected final void onPostExecute(Boolean result) {
        // Rows redraw only when the task was not cancelled and some entry changed.
        if(!isCancelled() && result && radio.playlistView != null){
            RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
        }
        @Override protected final void onCancelled() { }
    }

    private boolean canWriteSettings(){
        // From API level 23 (M) writing system settings needs Settings.System.canWrite; earlier
        // versions always allow it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        } else{
            return true;
        }
    }

    private void updateRefreshAction(){
        // With the menu item present the spinner shows now; otherwise startProgress records the
        // request for onCreateOptionsMenu.
        if(refreshItem != null){
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        } else{
            startProgress = true;
        }
    }

    private void hideRefreshAction(){
        // Clears both the visible spinner and any request stored for later.
        if(refreshItem != null){
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelClickListener){
        // One listener serves both buttons and tells them apart by the button id.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelClickListener)
                .create().show();
    }

    private void showToast(String message){
        // Empty or null messages show nothing.
        if(message != null && message.length() > 0) {
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettings(final int type, final int position){
        // The choice is stored first, because the result arrives later in onActivityResult with
        // request code 50. Declining or cancelling the dialog clears it.
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            } }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            } });
    }

    private void requestRingtonePermission(final int type, final int position){
        // The choice is stored as pending. Without storage permission, the rationale dialog or the
        // system request runs with the type as request code and the result goes to
        // onRequestPermissionsResult. With permission already granted, the sound is set at once.
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        String permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permissionString);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)){
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int button) {
                        switch(button){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio132101.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    } }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    } });
            } else{
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else{
            // Type 3 maps to ringtone type 4, as in onRequestPermissionsResult; other types do
            // nothing.
            switch(type){
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private String ringtoneTypeName(int ringtoneType){
        // Only 1, 2 and 4 are accepted, matching the values setAsRingtone receives; any other
        // value throws IllegalArgumentException.
        switch(ringtoneType){
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
}
