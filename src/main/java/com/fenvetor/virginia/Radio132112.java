/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls. onCreate builds the
 * playlist straight from resource arrays, or, when Playlist.isExpandable allows it, asks
 * Radio132112_PlaylistManager (a started service) to load or expand it; the results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the two calls must stay paired.
 * Playback state reaches the screen through AudioServiceReceiver and a one-second progressRunnable
 * loop, which share the playlist, audioService and cached view fields. A long-press menu adds
 * sharing, sound setting behind permission steps, cache actions, and a two-dialog track info
 * lookup.
 */
package com.fenvetor.virginia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

public class Radio132112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and share
     * texts use it when they have nothing better to show.
     */
    int appNameResId = -1;
    /**
     * Cancelled and dropped in onStop, so a pass over the cache does not outlive the activity's
     * visible period.
     */
    private Radio132112.PlaylistCacheTask playlistCacheTask;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager; the playlist then comes
     * from broadcasts, is saved in onStop and reloaded in onRestart. It is kept across recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that was not opened from the notification. It is used up, at most
     * once, by whichever of onServiceConnected and refreshPlaylistView first has both a playlist
     * and the service; that method plays track 0 when the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, else -1. It takes priority over
     * autoPlayPending and is reset to -1 after its one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true while the activity is being kept for a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that shows the refresh spinner. It is null before the menu exists and when
     * needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists. It is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) kept across permission dialogs and
     * the write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position picked in the context menu, not a RingtoneManager type; it pairs
     * with pendingRequestCode, and -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Returned by isToolbarEnabled.
     */
    static private boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Non-null only between onStart and onStop, which is how those methods know whether to
     * register or unregister it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it; only
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean audioCacheBound;
    /**
     * Set when the cache service connects. Each cache action checks it for null and, when it is
     * missing, falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheLoader;

    /**
     * True while track info dialog 2 should be on screen. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated when that dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of dialog 2's text. It is saved with the instance state, restored when the
     * dialog is prepared, and reset to 0 for a newly filled dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, one per section. An empty or null string hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. A non-null value after recreation means the lookup was
     * cut off, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup for trackInfoItem. Cancelling dialog 3 and onDestroy cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Stream URL compared by isNewUrl; a stream whose URL equals it skips the network lookup. It
     * is volatile so a value written from another thread is seen, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the shown text rather than
     * queue several toasts.
     */
    private Toast toast = null;
    /**
     * Colours for the player controls until applyToolbarTheme sets them from the toolbar theme or
     * swatch.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * audioServiceBinding covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice. onStop clears both flags together with unbindService.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags decide which context-menu entries are added and which selections are acted on.
     * With the values set here, ringtone, notification and alarm entries are left out and sharing
     * is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle, even when the title view is missing. It is saved and
     * restored so the title survives recreation, and it is compared with the no_track text on
     * Stopped.
     */
    private String statusText;
    /**
     * Visibility phase of the blinking time display; the ticker flips it on each run.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created during construction on the main thread, so posted runnables run there after the
     * current callback, for example once a dialog is shown.
     */
    private final Handler handler = new Handler();
    /**
     * Views found lazily through findViewById. trackTitleView and seekBar are cleared in onStop,
     * and trackTitleView also in playTrack, so the next update finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * While playback is paused, each tick flips the current time between visible and invisible,
     * making it blink. Callers that stop the ticker set the view back to VISIBLE, because stopping
     * can leave it hidden.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() { @Override public void run()
    {
        if (timeCurrentView != null )
        {
            timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
            progressBlinkOn = !progressBlinkOn;
        }
    }});
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Polls the service position and shows it on the seek bar and the time text, then posts itself
     * again one second later only while the service is playing. Pausing or stopping therefore ends
     * the loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() { @Override public void run()
    {
        if (audioService != null)
        {
            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 means the service has no position, so the time shows "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposted through the seek bar's queue when the seek bar exists, otherwise
                // through the time view's queue below.
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                int position = audioService.getPosition();

                if (position != -1) setTimeText(TimeFormatter.format(position));
                else setTimeText("0:00");

                if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    }};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showNewLayout = false;
        setToolbarTitle(R.string.Radio132112_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced by the radio_controls layout. NO_ID leaves the inflated root with
        // the id its layout gives it instead of assigning a new one.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Only play, pause and stop are wired to onClick here, and each one only when the layout
        // contains it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance and used as the fallback name in share texts.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // Reads back every key that onSaveInstanceState writes, using the same names.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means dialog 3's lookup was interrupted, so the playlist is
            // then loaded with a maximum age of 0 below.
            showNewLayout = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen right after recreation, before the service
            // reconnects.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean stopPlayback = false;

        if (intent != null)
        {
            // The auto-play index is read only on a fresh start, so a rotation does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification does not trigger auto play.
            stopPlayback = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null && !stopPlayback);

        // When the manager is not already loading or expanding, this decides where the playlist
        // comes from. Otherwise its result arrives later as a broadcast.
        if (!Radio132112_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are requested asynchronously, and the refresh action is offered
            // for them.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132112_track_types, R.array.Radio132112_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Asks the manager for the saved playlist with a maximum age of 86400000 ms (24
                // hours), or with 0 when a track info dialog is being shown or restored.
                if (!showingTrackInfo && !showNewLayout) loadPlaylist(86400000L);
                else loadPlaylist(0);
            }
            else
            {
                // Builds the playlist straight from the file, title, description and type arrays.
                // The folder given here is the one used later to form asset paths.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132112/radio_playlist_516165_504518_132112";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio132112_track_files, R.array.Radio132112_track_titles, R.array.Radio132112_track_descriptions, R.array.Radio132112_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle mode comes from preferences, repeat starts off, and the class name
                // serves as the playlist id.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Attaches or updates the adapter and may trigger auto play if the service is
                // already bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy. On a fresh start the expandability is worked out here,
            // since no saved value exists; after recreation it came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132112_track_types, R.array.Radio132112_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion is running.
            if (Radio132112_PlaylistManager.isExpanding(this)) updateRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 asks for colours derived from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on each start so a preference change takes effect without recreating the
        // activity.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if needed. The flag set first
        // stops a second onStart from binding again before onServiceConnected runs.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Service.BIND_AUTO_CREATE);
        }

        // Registered once per start and removed in onStop, so state broadcasts reach the screen
        // only while it is visible.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter1 = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter1.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter1.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter1.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter1);
        }

        // Receives the outcome broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter2 = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter2);
        }

        // Receives the outcomes of load, expand and save requests made to the playlist manager.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter3 = new IntentFilter("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter3);
        }

        // Uses the audioService reference already held; on the first start it is null, and nothing
        // changes until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it;
        // expansion is started with saving enabled.
        if (playlistExpandable && !Radio132112_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // The service is unbound even when only the bind request is outstanding, and both flags
        // are cleared so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Each receiver is unregistered and set to null, so the matching block in onStart
        // registers it anew.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next updatePlaybackUi refreshes the title from the
        // service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        // Restarted on the next connection when playback is still paused.
        if (progressTicker != null) progressTicker.stop();
        // Leaves the time visible in case the blink stopped at an invisible phase, and removes
        // pending progress updates queued on this view.
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Removes the spinner; a later PLAYLIST_EXPANDED broadcast cannot stop it, because the
        // receiver is now unregistered.
        stopRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and the playlist's current index and playback state on
        // every pause.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides the next step: EXPANDED
        // runs a new expansion and SAVED loads the file with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio132112_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the content ad request made in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops a running track info lookup so its result is not delivered to a destroyed
        // activity; the instance state has already been saved by this point.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onUserLeaveHint() {}

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is unfinished, so onCreate can tell from its presence that
        // the lookup was interrupted.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while dialog 2 is shown; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackScrollView != null)
            {
                trackInfoScrollY = trackScrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The group id says which action each entry performs, and the item id holds the playlist
     * position; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the position has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                // Ringtone entries also need a device with a phone type other than none.
                if (isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the playlist position; -1 is left to the base class.
        final int position = menuItem.getItemId();

        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Sound setting first needs permission to write system settings. If it is granted,
                // the storage-permission step follows; otherwise the settings screen opens and
                // onActivityResult resumes the flow. The group number is passed on as the request
                // code.
                case 1:         // set ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                    }
                    break;
                case 2:         // set notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                    }
                    break;
                case 3:         // set alarm
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, position);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                    }
                    break;
                case 4:         // share
                    if (shareAllowed)
                    {
                        // Share sends buildListeningText for the item, or, if that is empty, the
                        // listening_to text with the app name. A missing playlist or item only
                        // shows a toast.
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);

                            if (item != null)
                            {
                                String listeningTo = buildListeningText(item);

                                if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6:         // track info
                    // The item is stored and dialog 3 is shown; onPrepareDialog then starts the
                    // lookup for it. The selection counts as handled even without an item.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            boolean isInternetRadio = item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:        // play when ready
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        // Play-when-ready applies only to downloadable items that are not live
                        // streams.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // The play PendingIntent gets its own request code, separate from the
                            // reload intent below, so the two are created as distinct
                            // PendingIntents.
                            int requestCode = RequestCodes.next();
                            Playlist myPlaylist = playlist;
                            String trackTitle = item.title;
                            Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                            if (myPlaylist != null) autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", myPlaylist.id);

                            // Besides the track index and player type, the play intent carries the
                            // playlist id, the manager's action prefix, the title when it is
                            // non-empty, and a PendingIntent that reloads the saved playlist file.
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132112_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", trackTitle);
                            Intent reloadPlaylistIntent = Radio132112_PlaylistManager.createLoadIntent(this, "Radio132112_playlist.json");
                            autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (pi != null)
                            {
                                // A bound cache service downloads directly with the play intent
                                // attached. Otherwise the same request goes out as a DOWNLOAD
                                // intent with autoplay set.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(item.uri, false, true, pi);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:        // download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        // Plain download without autoplay, again limited to downloadable
                        // non-stream items.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri);
                                return true;
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:        // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Play and resume both hand the position to playTrack.
                case 14:        // play
                case 15:        // resume
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:        // pause
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Auto start is switched off first.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:        // stop
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:        // reset to beginning
                    // If the chosen row is the current track in the service, the player is reset
                    // and its cached progress set to 0. For other rows only the cached progress is
                    // cleared, and only when the cache service is bound. The list is then redrawn.
                    if (audioService != null && playlist != null)
                    {
                        boolean trackReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(position), 0);
                            trackReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            trackReset = true;
                        }
                        if (trackReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:        // delete
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(item.uri);
                                return true;
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", item.uri);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Groups this method does not know go to the base class.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        // Known groups that did not return earlier still report the selection as handled.
        return true;
    }

    @Override protected Dialog onCreateDialog(int dialogType)
    {
        switch (dialogType)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id)
                {
                    // OK and cancel both clear the flag, so the dialog is not restored after
                    // recreation.
                    showingTrackInfo = false;
                }}).setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }}).create();
            case 3:
                // Indeterminate dialog shown while dialog 3's lookup runs. Cancelling it stops the
                // lookup and removes the dialog, so the next showDialog(3) creates it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoLoader != null)
                    {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }});
                return progressDialog;
            default:
                return super.onCreateDialog(dialogType);
        }
    }

    @Override protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType)
        {
            case 3:
                // Every showing of dialog 3 starts a new lookup for trackInfoItem. The result
                // arrives in showTrackInfo or a track info helper, which clear trackInfoItem and
                // trackInfoLoader and replace this dialog with dialog 2.
                if (trackInfoItem != null)
                {
                    // Items that are not live streams read their tags either from an asset file
                    // descriptor or from their URL.
                    final AudioItem item = trackInfoItem;
                    boolean isInternetRadio = item.type.isLiveStream();

                    if (!isInternetRadio)
                    {
                        trackInfoItem = item;

                        final Radio132112TrackInfoCallback trackInfoHandler = new Radio132112TrackInfoCallback(this, item);

                        String url = item.uri;

                        // Asset items open a file descriptor from the app's assets and read the
                        // tags in the background.
                        if (item.isAsset())
                        {
                            AssetInfoTask loader = new AssetInfoTask(trackInfoHandler);
                            trackInfoLoader = loader;

                            try
                            {
                                String assetName = url;
                                String myAudioFolder = playlist != null ? playlist.folder
                                        : "Radio132112/radio_playlist_516165_504518_132112";

                                // With an audio folder, the asset path is "folder/url"; for folder
                                // "audio" and url "a.mp3" it is "audio/a.mp3". While the playlist
                                // is still loading, the folder it is built with is used.
                                if (myAudioFolder != null && !"".equals(myAudioFolder)) assetName = myAudioFolder + "/" + assetName;
                                loader.execute(getAssets().openFd(assetName));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still finishes: the
                                // posted fallback shows the item's own title and description.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Radio132112TrackInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Other items pass their URL to a background remote lookup.
                            RemoteInfoTask loader = new RemoteInfoTask(trackInfoHandler);
                            trackInfoLoader = loader;
                            loader.execute(url);
                        }
                    }
                    else
                    {
                        // Live streams query stream metadata unless the URL equals the last failed
                        // one. In that case the item's own title and description are shown with
                        // empty stream data.
                        final Radio132112ResultListener streamInfoHandler = new Radio132112ResultListener(this, item);
                        if (isNewUrl(item.uri))
                        {
                            trackInfoItem = item;
                            final StreamInfoTask loader = new StreamInfoTask(streamInfoHandler);
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                }
                else
                {
                    // No item to look up. The removal and its error toast are posted so they run
                    // after showDialog has shown the dialog.
                    if (handler != null) handler.post(new Radio132112ErrorRunnable(this));
                }

                break;
            case 2:
                // Each section's heading, line and text are shown only when its string is
                // non-empty. showTrackInfo sets artist, album and year to "", so those stay hidden
                // after a stream lookup.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)?trackInfoTitle:getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    View headingView;
                    View lineView;
                    TextView textView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView myScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (myScrollView != null)
                            {
                                // Scrolling is posted so it happens after the dialog has laid out
                                // its text. The saved offset returns the reader to where they were
                                // before recreation, while newly filled info starts at 0.
                                myScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        myScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio132112_activity_title); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Parent activity names come from the activity_000_classes array.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return Radio132112.themeHelper.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return Radio132112.defaultEnabled; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // The group and position are stored before the dialog appears, because its answer arrives
        // in a listener and may continue in onActivityResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) {
            // showConfirmDialog gives both buttons this one listener, so the switch on which
            // button was pressed tells them apart.
            switch (id)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen where the user grants write-settings access for this
                    // package. Request code 50 brings the result to onActivityResult.
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:com.fenvetor.virginia"));
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining or dismissing drops the pending request so no stale values are
                    // used later.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
            }
        }}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
        {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }});
    }

    private void requestRingtonePermission(final int requestCode, final int trackIndex)
    {
        // Stored first, so onRequestPermissionsResult knows which track to use once the storage
        // grant comes back.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        // Without storage permission the request goes to the system, preceded by a rationale
        // dialog when the platform asks for one. The group number serves as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio132112.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }});
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission is already held: the group maps to a RingtoneManager type and the sound
            // is set at once. For example group 2 with position 4 sets track 4 as the notification
            // sound.
            switch (requestCode)
            {
                case 1:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match the context-menu groups. The stored position picks the track,
        // and only a first result of PERMISSION_GRANTED proceeds.
        switch (requestCode)
        {
            case 1: // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or denied, so a later grant
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener and the back key goes to cancelListener, so every way
        // of leaving the dialog reaches one of the callers' handlers.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with its icon; otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set, and a spinner requested before the
        // menu existed is shown now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) updateRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;
        boolean actionHandled = false;

        switch (menuItem.getItemId())
        {
            // The shuffle choices do not set actionHandled, so after setting the mode they are
            // also passed to the base class.
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                // Repeat choices count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            case R.id.goto_current_track:
                if (true)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            case R.id.refresh:
                if (true)
                {
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;
            case R.id.share:
                if (true)
                {
                    String listeningTo = "";

                    // Share prefers what the service is playing: listening_to with the now-playing
                    // text, followed by a space and the URI when the current item is shareable.
                    // Without a service track, the local playlist's current item is used.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();

                        // The no_track text is never shared as a title.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) listeningTo = getString(R.string.listening_to, trackTitle);
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null && item.hasShareableUri())
                        {
                            if (listeningTo.length() > 0) listeningTo += " ";
                            listeningTo += item.uri;
                        }
                    }
                    else if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1) listeningTo = buildListeningText(playlist.getCurrentItem());
                    }

                    // If nothing better is found, the text is listening_to with the app name.
                    if (listeningTo.length() == 0) listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(sendIntent);
                    return true;
                }
                break;
            case R.id.stop:
                // Stop is sent only when a service reference exists, but the item always counts as
                // handled.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            default:
                break;
        }

        if (!actionHandled) return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play hands the local playlist to the service and starts the playlist's
                        // current index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
                        startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, the service moves to the previous
                    // track. Otherwise only the local selection moves and the list is redrawn;
                    // nothing starts playing.
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Same split as previous: the service advances, or else the local playlist
                    // advances with reason MANUAL.
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffled order, with a toast naming the new
                    // state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no
                    // playlist the cycle starts from OFF.
                    Playlist.RepeatMode mode = (playlist != null)?playlist.repeatMode:Playlist.RepeatMode.OFF;

                    switch (mode)
                    {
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

    private void setAudioAsRingtone(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();

        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and, for the ringtone type only, a device with a phone type. Each failed check
        // shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex))?playlist.getItem(trackIndex):null;

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService receives the item, the playlist folder it is
                            // stored under, and the type, and reports back through the broadcasts
                            // that SetRingtoneReceiver listens for.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeString)
    {
        // The view is looked up on first use and kept afterwards.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeString);
    }

    private boolean isNewUrl(String url)
    {
        // False for a null URL and for the last failed URL. For example, with lastFailedUrl null,
        // any non-null URL gives true.
        return (url != null && !url.equals(lastFailedUrl));
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast)
    {
        // Updates both the local playlist and the service's playlist, then stores the enum name
        // under PLAYLIST_MODE, where getPlaylistMode reads it. commit writes synchronously.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null)?audioService.getPlaylist():null;

        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the indicator button passes text.
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast)
    {
        // The service is updated through its setter and the local playlist directly, and the mode
        // is stored by enum name under REPEAT_MODE.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            // The Toast is created once and its text replaced on each call.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Takes the service instance out of the binder, marks the binding as done, and
            // refreshes the controls.
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) serviceBinder;
            audioService = binder.serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();

            // A paused session on this playlist starts the blinking time right after connecting.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressTicker != null) progressTicker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, gets the local one without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already plays this same playlist, the activity adopts the
                    // service's instance so rows show its current index and state.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();

                        if (genericAdapter != null)
                        {
                            PlaylistAdapter adapter = (PlaylistAdapter) genericAdapter;
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto play happens only when the service is stopped, or when it is paused on a
                // different playlist. For example, AutoPlayTrack 2 while another playlist is
                // paused plays track 2, but while something plays it is dropped.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private void playTrack(int position)
    {
        // The index is set first so the adapter and the service see the new selection.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)?(AudioItem) adapter.getItem(position):null;

        // Nothing happens until both the adapter row and the service exist.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Forces updatePlaybackUi to refresh the title for the new track.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is reused to bind it;
            // onServiceConnected then updates the screen.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Service.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            @SuppressWarnings("unchecked")
            final ServiceBinder<AudioCacheService> audioCacheBinder = (ServiceBinder<AudioCacheService>) binder;
            // Keeps the cache service, switches it to the shared cache file, and then calls
            // loadIfNotMissing with this activity's own cache file name.
            audioCacheService = audioCacheBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio132112_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // The flag and cacheLoader are cleared; audioCacheService keeps its value.
            cacheLoader = null;
        }
    };

    /**
     * Background pass that brings the cache records of the playlist's items in line with the files
     * on disk and the service's playback state. host must be set before execute, because every
     * step reads through it.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio132112 host;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(final Object[] args)
        {
            boolean stateChanged = false;

            if (host.playlist != null && host.audioCacheService != null)
            {
                // With the cache turned off, fileExists below is false for every record. Pinned
                // items are then unpinned and downloaded items reset to NONE.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean queueAlways = CacheSettings.isAutoDownloadEnabled();
                boolean audioServiceActive = (host.audioService != null);

                if (audioServiceActive)
                {
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() is compared instead of the service's current item.
                    boolean audioPlaylistActive = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentAudioItem = (audioPlaylistActive)?host.audioService.getCurrentItem():AudioItem.empty();
                    final int size = host.playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        // Cancellation is checked once per item, so cancel(true) in onStop ends
                        // the loop early.
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);

                        if (item != null)
                        {
                            String href = item.uri;
                            boolean itemIsAudioServiceItem = item.matches(currentAudioItem);

                            if (host.audioCacheService.isInCache(href))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(href);

                                // A pinned record whose file is gone loses its pin. An unpinned
                                // DOWNLOADED record is pinned if its file exists and reset to NONE
                                // if not.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = (useCache && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setFlag(href, false);
                                        stateChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (useCache && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (fileExists)
                                    {
                                        host.audioCacheService.setFlag(href, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(href, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when auto-download is on. Records
                                // marked PLAYING or STREAMING that are not the service's current
                                // item on this playlist become STOPPED.
                                if (queueAlways && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) host.audioCacheService.startDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!itemIsAudioServiceItem || !audioPlaylistActive))
                                {
                                    host.audioCacheService.setState(href, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }

                            // The service's current item on this playlist gets STREAMING, PLAYING
                            // or PAUSED to match the service.
                            if (itemIsAudioServiceItem && audioPlaylistActive)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming()) host.audioCacheService.setState(href, CacheItem.CacheState.STREAMING);
                                    else host.audioCacheService.setState(href, CacheItem.CacheState.PLAYING);
                                    stateChanged = true;
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setState(href, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and file checks run; playback states are left
                    // as they are.
                    final int size = host.playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);

                        if (item != null)
                        {
                            String href = item.uri;

                            if (host.audioCacheService.isInCache(href))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(href);

                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = (useCache && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!fileExists)
                                    {
                                        host.audioCacheService.setFlag(href, false);
                                        stateChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = (useCache && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (fileExists)
                                    {
                                        host.audioCacheService.setFlag(href, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(href, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any record changed and the list needs
            // redrawing.
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onPostExecute(final Object boolResult)
        {
            Boolean stateChanged = (Boolean) boolResult;

            // Runs on the main thread and redraws only when the pass was not cancelled and changed
            // something.
            if (!isCancelled() && stateChanged)
            {
                RecyclerView.Adapter adapter;

                if (host.recyclerView != null)
                {
                    adapter = host.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132112));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Restores the first row saved by savePlaybackState, or row 0 when none was saved.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Same auto-play rule as onServiceConnected, so whichever runs first with both a playlist
        // and a service uses up the request.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean audioServiceIdle = audioService.isStopped();
                boolean playTrack = (audioServiceIdle || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)));
                if (playTrack) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean audioServiceIdle = audioService.isStopped();
                boolean playTrack = (audioServiceIdle || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)));
                if (playTrack) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
        // which holds list position and playback state.
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null)?prefs.getString("PLAYLIST_MODE", null):null;
        // valueOf throws IllegalArgumentException for a stored name that no ShuffleMode has.
        if (storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);

        // Without a stored mode, the local playlist's mode is used, then the service's, and
        // SEQUENTIAL last.
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Playback state and current index are stored only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a playlist that isSameAs the local one, whether it is
        // playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(final boolean userWantsToPlay)
    {
        // Exactly one of the two buttons is visible: pause only while playback is wanted on this
        // playlist, play otherwise.
        final boolean play = userWantsToPlay && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (play) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (play) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private boolean isPhoneCapable()
    {
        // False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
        // capable.
        TelephonyManager atm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (atm != null)
        {
            int phoneType = atm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Return from the write-settings screen. The result code is ignored and the access is
            // checked again; if granted, the storage step resumes with the stored group and
            // position, and if not, the request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback does not change this screen.
            if (!isPlayingThisPlaylist()) return;

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState)
                {
                    // Preparing shows the new title and the pause button and resets time and
                    // progress to zero, with the blink stopped.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (progressTicker != null && timeCurrentView != null)
                        {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and stops the
                    // blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressTicker != null && timeCurrentView != null)
                        {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) progressTicker.start();
                        break;
                    // Stopped resets time and progress and shows play. The title is blanked unless
                    // it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTicker != null && timeCurrentView != null)
                        {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is shown on the seek bar and as
                    // formatted time.
                    final int currentPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    final int currentPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other text is blanked unless
                // the title already shows no_track.
                if (newText == null || newText.length() == 0) newText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newText = "";
                setTrackTitle(newText);
            }
            else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message changes nothing.
                final String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds one same as the old local playlist, so the new one may be
                // handed over.
                boolean playlistMatch = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio132112_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null)
                {
                    // The manager's shared playlist becomes the local one, with repeat off and the
                    // stored shuffle mode, and is then synced, shown and saved.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resumes the blink when the session on this playlist is paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressTicker != null) progressTicker.start();
                    }
                }
            }
            else if ("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED but without saving here, since expansion was
                // requested with saving enabled. The spinner stops even when no playlist arrived.
                boolean playlistMatch = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist sharedPlaylist = Radio132112_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.fenvetor.virginia.Radio132112.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error needs handling, because only expansion shows the
                // spinner. valueOf throws for a status name that no PlaylistStatus has.
                String playlistStatusText = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                PlaylistStatus status = (playlistStatusText != null)?PlaylistStatus.valueOf(playlistStatusText):null;

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the reloaded playlist to the service, keeping the service's current track when it plays the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Compares against the playlist field, which callers have already set to
                // newPlaylist. If the two match, the index search is skipped.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist keeps it; this return also skips the
                    // handover below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();

                    // The index is searched only when the service playlist has no current index or
                    // its item at that index is not the service's current item. The search is by
                    // item first, then by URI. For example, a track at index 3 that moved to index
                    // 5 gives current index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state so rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ends the track info lookup, so that it is not saved with the instance state and started
     * again. Called by the track info helpers.
     */
    void resetTrackInfo()
    {
        trackInfoItem = null;
        trackInfoLoader = null;
    }

    /** Shows a newly filled track info dialog from its top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Called by the track info helpers just before dialog 2 is shown; nothing more to do here. */
    void prepareTrackInfoDialog()
    {
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup state is cleared at once, so a recreation from now on does not restart the
        // lookup.
        trackInfoItem = null;
        trackInfoLoader = null;

        if (handler != null)
        {
            // The swap from dialog 3 to dialog 2 is posted so it runs on the main thread after the
            // current callback.
            handler.post(new Runnable() { @Override public void run()
            {
                removeDialog(3);
                String shoutcastInfo = "";
                // With stream data, the title is the item title, a blank line, then the song title
                // when one exists; for title "Radio" and song "Tune" that gives "Radio", a blank
                // line, "Tune". Status, listener counts and bitrate follow, one per line.
                if (info != null && info != ShoutcastInfo.empty())
                {
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = (info.getSongTitle().length() > 0)?item.title + nl + nl + info.getSongTitle():item.title;
                    // A non-zero status reads as online, zero as offline.
                    shoutcastInfo = getString((info.status != 0)?R.string.metadata_status_online:R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastInfo;
                // Stream info has no artist, album or year, so those sections are hidden in dialog
                // 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            }});
        }
    }

    private void applyToolbarTheme(int tbTextColor)
    {
        // -1 derives the text colour from the toolbar theme when that attribute is set; otherwise
        // the colour already stored is kept.
        if (tbTextColor == -1)
        {
            int themeCode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeCode != 0)
            {
                Context themeName = ThemeUtils.getThemedContext(this, themeCode);
                tbTextColor = ThemeUtils.getTextColor(themeName);
                textColor = tbTextColor;
            }
        }
        else
        {
            textColor = tbTextColor;
        }

        toolbarTextColor = textColor;

        // The tint colour is based on textColor when a toolbar theme exists.
        int themeCode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeCode != 0)
        {
            Context themeName = ThemeUtils.getThemedContext(this, themeCode);
            toolbarTextColor = ThemeUtils.getTintColor(themeName, textColor);
        }

        ImageView imageView;
        TextView textView;

        // SRC_IN keeps each icon's shape and replaces its colour with the text colour; the title
        // and time texts get the same colour.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(final int bgSwatch, final int textSwatch)
    {
        // A swatch of -1 leaves the control bar background unchanged.
        if (bgSwatch != -1)
        {
            toolbarColor = bgSwatch;
            LinearLayout controlsLayout;
            controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        // Passing the text swatch on means -1 falls back to the theme colour.
        applyToolbarTheme(textSwatch);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, then adds the URL for
     * shareable items. Title "Song", artist "A" and album "B" give "Song (A, B)". With no title,
     * the URL or "" is used. A non-empty result is wrapped by listening_to.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null)
        {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    // The artist comes first, followed by album and year when present; without an
                    // artist the first present part opens the list. Album "B" and year "Y" give
                    // "Song (B, Y)".
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // A shareable URI is appended after a space.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used, with no parenthesised parts; with
                // neither, the result is "".
                title = (item.uri != null && item.uri.length() > 0)?item.uri:"";
            }

            listeningText = title;
        }

        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    private void updateRefreshProgress()
    {
        // With a menu item the spinner is shown at once. Without one the request is remembered for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else refreshSpinning = true;
    }

    private void stopRefreshProgress()
    {
        // Removes the spinner and any remembered request, so a later menu build shows none.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshSpinning = false;
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only the three RingtoneManager types used by the sound-setting flow are valid
                // here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // The manager gets a new playlist from the builder, with folder, source, modes and id but
        // no tracks, through setSharedPlaylist, plus the four track array ids and the file name.
        // The result arrives as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.fenvetor.virginia.Radio132112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132112_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132112/radio_playlist_516165_504518_132112";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio132112_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132112_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132112_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132112_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132112_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132112_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expansion result or an expansion error arrives, or until
        // onStop.
        updateRefreshProgress();
    }

    private void setTrackTitle(final String text)
    {
        // statusText is set even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.fenvetor.virginia.Radio132112.PlaylistManager.action.SAVE", null, this, Radio132112_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132112_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's shared slot.
        Radio132112_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(final long maxAge)
    {
        Intent loadIntent = new Intent("com.fenvetor.virginia.Radio132112.PlaylistManager.action.LOAD", null, this, Radio132112_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132112_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void updatePlaybackUi()
    {
        // Only a service holding this playlist changes the controls.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is refreshed from the service only when trackTitleView was cleared, as
                // after onStop or playTrack.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                String position = "0:00";
                int time = audioService.getPosition();
                if (time != -1) position = TimeFormatter.format(time);
                setTimeText(position);

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Pending runs are removed first so only one one-second loop runs at a time.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            boolean userWantsToPlay = audioService.isPlaying();
            updatePlayPauseButtons(userWantsToPlay);
        }
    }

}
