/*
 * Runs a radio playlist screen: it binds to AudioService, lists the playlist in a RecyclerView,
 * and turns button, menu and row actions into start intents for that service. The playlist is
 * either built straight from resource arrays or, when expandable, loaded or expanded by
 * Radio132114_PlaylistManager, whose results arrive as local broadcasts. AudioServiceReceiver and
 * two timers keep the title, time and play/pause buttons in step with playback. onStart binds and
 * registers receivers and onStop undoes both; auto-play runs in whichever of
 * refreshPlaylistAdapter and onServiceConnected first sees both playlist and service. Row menus
 * also open track info dialogs and set ringtones after permission checks.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as both item and context-menu listener
 * for the playlist adapter, which refreshPlaylistAdapter creates with this activity as those
 * listeners. Most state lives in fields declared further down and is shared between lifecycle
 * callbacks, receivers and timers.
 */
public class Radio132114 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Background colour last received from the toolbar swatch and painted onto the music controls;
     * it only changes when the swatch colour is not white.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate, before onStart registers the three local receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need the bound service and
     * silently do nothing before onServiceConnected has set audioService; previous and next fall
     * back to moving the local playlist cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        if (v.getId() == R.id.play) {
            if (audioService == null) return;
            // The service is given this playlist before the play intent is sent, so the play
            // action starts this list rather than whatever the service held before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index extra is the playlist's current index, for example 3 when the cursor
            // sits on the fourth row, or 0 when there is no playlist.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();

        } else if (v.getId() == R.id.pause) {
            if (audioService == null) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (v.getId() == R.id.stop) {
            if (audioService == null) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (v.getId() == R.id.prev) {
            // When the service is already playing this playlist it moves the track itself;
            // otherwise only the local cursor changes, and the list is redrawn so the highlighted
            // row follows it. With no playlist at all the user gets the error_no_playlist toast.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (v.getId() == R.id.indicator_shuffle) {
            // Toggles between two shuffle modes. The current mode comes from getShuffleMode, which
            // prefers the saved preference, and any mode other than SEQUENTIAL turns into
            // SEQUENTIAL. The toast text is chosen to match the new mode.
            Playlist.ShuffleMode newMode;
            String toastMessage = "";
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(newMode, toastMessage);

        } else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            String toastMessage;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // current mode counts as OFF, so a first press selects ONE_TRACK; any other enum value
            // returns without changing anything.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            // setRepeatMode applies the mode to the service and the local playlist, stores it in
            // preferences and shows the toast.
            setRepeatMode(newMode, toastMessage);
        }
    }


    /**
     * Row taps go straight to playTrack; a negative index such as -1 is ignored before any
     * playlist or service is touched.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Registered in onStart for the ringtone service's set and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.fenvetor.virginia.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with what the
     * service is playing, off the UI thread. doInBackground reports whether any entry changed, and
     * onPostExecute redraws the list only then. The activity field must be assigned before execute
     * because doInBackground dereferences it at once; onStop cancels the task.
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio132114 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] p1) {
            // Set whenever a flag or state is written, so the UI thread redraws only after a real
            // change.
            boolean stateChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean keepDownloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // The service's current item only counts as now playing when the service holds
                    // this same playlist; otherwise AudioItem.empty() stands in as the item to
                    // match against.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItemNowPlaying = samePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends a
                        // long loop early; entries already written stay written.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesNowPlaying = audioItem.matches(audioItemNowPlaying);
                            // Entries are only reconciled for URIs the cache already knows. A
                            // pinned entry gets setFlag(uri, false) when caching is off or its
                            // file is gone; an unpinned DOWNLOADED entry gets the flag if the file
                            // exists and is reset to NONE otherwise. Example: caching on, state
                            // DOWNLOADED, file present gives setFlag(uri, true).
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean downloaded = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (downloaded) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                // The checks below use the state held by the cacheItem fetched
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // The download only starts when auto-download is on, and only for
                                // items that are downloadable and not live streams.
                                if (keepDownloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading if any item in playlist is queued
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current item of this playlist is stale and is
                                    // reset to STOPPED.
                                    if (!samePlaylist || !matchesNowPlaying) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The item the service is playing is marked from the service's own
                            // state, whether or not isInCache was true: STREAMING or PLAYING while
                            // playing, PAUSED when paused, and left alone when stopped.
                            if (samePlaylist && matchesNowPlaying) {
                                // Current playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        stateChanged = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        stateChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player inactive, update according to cache status
                    int itemCount = activity.playlist.size();
                    // Without a known player the same file checks run, but play states are left
                    // alone. A pinned entry whose file is still there and an unpinned entry not in
                    // DOWNLOADED state are skipped with continue, so only entries actually written
                    // set stateChanged.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean downloaded = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (downloaded) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed so onPostExecute can read it back from the untyped AsyncTask
            // parameters; every path returns a non-null Boolean.
            return new Boolean(stateChanged);
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task or an unchanged cache
         * leaves the list alone, and the unboxing cannot meet null because doInBackground always
         * returns a Boolean.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean stateChanged = (Boolean) obj;
            if (!isCancelled() && stateChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means unset; onCreate replaces it with the value of AppInfo.getAppNameResId, which the
     * share paths later pass to AppInfo.getAppName when no track text exists.
     */
    int themeColor = -1;

    //----------------------------------------------------------------------------------------------
    // Activity lifecycle methods
    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the classes that count as parents of this screen, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in a fixed order: music controls from the view stub, then buttons and
     * list, then restored dialog and title state, then auto-play flags from the intent, and only
     * then the playlist, because refreshPlaylistAdapter reads autoPlayTrack and shouldAutoPlay.
     * The service is not bound yet here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132114_activity_title);
        // The stub is swapped for the radio_controls layout; an inflated id of -1 (View.NO_ID)
        // lets the inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Buttons are looked up after the stub is inflated so those inside the inflated layout can
        // be found; each stays null and unwired if the layout lacks it.
        if (playButton == null)     playButton     = (ImageButton) findViewById(R.id.play);
        if (playButton != null)     playButton.setOnClickListener(this);
        if (pauseButton == null)    pauseButton    = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)    pauseButton.setOnClickListener(this);
        if (stopButton == null)     stopButton     = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)     stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so adapter changes need no
        // relayout of the list view itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // After recreation the track info dialog state, the status text and the refresh flags come
        // back from the bundle. gettingTrackInfo becomes true when a dialog was showing or a
        // lookup item was saved, and later decides the playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                // Restoring through setTrackTitle both shows the text and keeps statusText for the
                // next save.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean intentFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it is -1, so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intentFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playback starts on its own only for a fresh launch that did not come from the
        // notification; opening from the notification keeps whatever the service is doing.
        shouldAutoPlay = savedInstanceState == null && !intentFromNotification;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the playlist. playlistExpandable is recomputed only on a fresh launch,
        // since recreation restored it, and the spinner shows while an expansion runs.
        if (Radio132114_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132114_track_types, R.array.Radio132114_track_files);
                if (playlistExpandable) {
                    refreshNeeded = true;
                }
            }
            if (Radio132114_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded asynchronously from its saved JSON and the refresh
            // item is kept. The max age is 0 when a track info dialog was showing or loading, else
            // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132114_track_types, R.array.Radio132114_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean allowStaleCache = showingTrackInfo || gettingTrackInfo;
                long maxAge = allowStaleCache ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // shuffle mode from getShuffleMode and repeat OFF, identified by the class name,
                // and attached to the list at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132114/radio_playlist_516165_504518_132114";
                builder = builder.addTracks(this, R.array.Radio132114_track_files, R.array.Radio132114_track_titles, R.array.Radio132114_track_descriptions, R.array.Radio132114_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        // Let the system know there may be audio streams playing that use volume controls to adjust them
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loading content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout; onDelayedAdLoad loads it into the same
        // layout again later.
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE is the value that tells applyThemeColors to take the text colour from the
        // toolbar theme instead.
        applyThemeColors(Color.WHITE);
    }


    /**
     * The share item stays as an always-shown action only when shareVisible is set. The refresh
     * item stays only when refreshNeeded; keeping its reference lets the spinner attach, and a
     * spinner requested before the menu existed starts now. With refresh removed, refreshItem is
     * null and the spinner calls only touch the flag.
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Items handled here set handled; any other id, the repeat items without a playlist, and the
     * shuffle items, which change the mode without setting handled, go on to the base class, whose
     * true answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Share text comes from the service when it has a track: its now-playing text, unless
            // empty or the no_track string, wrapped in listening_to, then a space and the item's
            // URI if shareable. Without a service track the playlist's current item is described
            // by buildListeningText. An empty result falls back to listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    text = buildListeningText(shareItem);
                }
                if (text.length() == 0) {
                    String callToAction = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, callToAction);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position and playback state are saved before the playlist is rebuilt from
            // resources.
            case R.id.refresh: {
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) return true;
        }
        return handled;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs once per id; later showDialog calls reuse them and pass
     * through onPrepareDialog. The info dialog's view is kept in trackInfoView for onPrepareDialog
     * to fill, and dismissing it by OK or cancel clears showingTrackInfo so it is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoDialogBuilder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            // The loading dialog's cancel aborts the lookup and clears the pending item, and
            // removeDialog discards the dialog so the next showDialog builds a fresh one.
            // Cancelling when no task is held does nothing.
            case TRACK_INFO_LOADING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Radio132114.this.removeDialog(TRACK_INFO_LOADING_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Runs on every showDialog. For the info dialog the title and five optional blocks are filled;
     * each of artist, album, year, stream data and description hides its heading, divider and text
     * together when its value is null or empty. For the loading dialog the lookup for
     * gettingTrackInfoItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out; trackInfoScrollY comes from the bundle or
                        // is reset to 0 by showTrackInfo for a new lookup.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_LOADING_DIALOG) {
            // Chooses the lookup by item type: live streams query the stream URI, asset tracks
            // read the packaged file, and other tracks are fetched by URI. Each task gets a
            // listener bound to this activity and the item, and trackInfoTask holds it so cancel
            // and onDestroy can stop it.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml failed before, so the dialog opens at once
                    // with empty stream data instead of repeating the query. Example: lastBadHtml
                    // "u" and item URI "u" skip the task, while URI "v" runs it.
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        final Radio132114ResultListener listener = new Radio132114ResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The exact same HTML has been tried before without success
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    final Radio132114TrackInfoCallback listener = new Radio132114TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "a/b" and uri "x.mp3" open "a/b/x.mp3". While the playlist is still
                            // loading, the folder it is built with is used.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder
                                    : "Radio132114/radio_playlist_516165_504518_132114";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws for an asset that is missing or stored compressed.
                            // That case shows the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio132114TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so an error runnable is posted
                // instead.
                if (uiHandler != null) {
                    uiHandler.post(new Radio132114ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Saves the dialog and title state that onCreate reads back; the keys must match onCreate's
     * exactly, including "LastBad7Html". The scroll offset is taken from the live view only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackInfoItem != null) state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewHolder = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewHolder != null) {
                trackInfoScrollY = scrollViewHolder.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Binds the audio service unless it is bound or a bind is pending, registers the three local
     * receivers when not already registered, and refreshes the controls. Each step is paired with
     * an undo in onStop, and the null and flag checks keep a second onStart from binding or
     * registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        preferredStreamType = PodcastPreferences.getPlayerType(this);

        // Attempt to start audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a repeated onStart before
            // onServiceConnected does not bind again; BIND_AUTO_CREATE creates the service if it
            // is not running.
            serviceBinding = true;
            Intent service = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio state
        if (audioServiceReceiver == null) {
            // The receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Only acts once audioService is known, for example when the reference remains from an
        // earlier binding; otherwise onServiceConnected refreshes the controls.
        updatePlaybackUi();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen loses focus the list position and playback state are written to
        // preferences.
        savePlaybackState();
        retainingConfig = false;
    }


    @Override
    protected void onDestroy() {
        // The pending lookup is cancelled and the service reference dropped before the base class
        // finishes tearing down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio132114_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that is still pending, since bindService was already
        // called; both flags reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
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
        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        blinkRunner.stop();
        if (timeView != null) {
            // The time view is made visible again so a stop in the middle of a blink does not
            // leave it hidden, and the progress chain posted on it is removed.
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        // Clearing titleView makes the next updatePlaybackUi set the title again, since it only
        // does so when titleView is null; seekBar is looked up again on the next Stopped state.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }


    /**
     * Fixed type and title strings reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132114_activity_title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart. A manager status of EXPANDED reloads by
        // expanding again; SAVED loads the saved file if it is at most one day old; any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio132114_PlaylistManager.getStatus(this);
            boolean needReload = status == PlaylistStatus.EXPANDED;
            if (needReload) {
                reloadPlaylist();
            } else {
                boolean maxAgeOneDay = status == PlaylistStatus.SAVED;
                if (maxAgeOneDay) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}


    /**
     * Builds the row menu. The group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Nothing is added for an invalid position; track info
     * needs the item itself, ringtone needs both its flag and phone hardware, and the other
     * entries need only their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 is left to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Cases that break fall through to the final return true, so the menu counts as handled
        // even when a guard stopped the action; only unknown groups go to the base class.
        switch (item.getGroupId()) {
            case CONTEXT_TRACK_INFO: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                audioItem.type.isLiveStream();
                // The item must be stored before showDialog, because onPrepareDialog reads
                // gettingTrackInfoItem to start the lookup.
                gettingTrackInfoItem = audioItem;
                showDialog(TRACK_INFO_LOADING_DIALOG);

                break;
            }
            // Group ids 1, 2 and 3 double as request codes. If system settings are writable the
            // set starts now; otherwise the code and position are remembered and the
            // write-settings screen is offered first.
            case CONTEXT_RINGTONE: {
                if (!ringtoneEnabled) break;
                if (canWriteSettings()) {
                    startRingtoneSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case CONTEXT_NOTIFICATION_SOUND: {
                if (!notificationEnabled) break;
                if (canWriteSettings()) {
                    startRingtoneSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case CONTEXT_ALARM_SOUND: {
                if (!alarmEnabled) break;
                if (canWriteSettings()) {
                    startRingtoneSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            }
            case CONTEXT_SHARE: {
                if (!shareEnabled) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String text = buildListeningText(shareItem);
                        if (text.length() == 0) {
                            String callToAction = AppInfo.getAppName(this, themeColor);
                            text = getString(R.string.listening_to, callToAction);
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        shareIntent = intent;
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
                break;
            }
            // Download-then-play: a PLAY intent for the service carries the position, the playlist
            // id and the manager prefix, plus a PendingIntent that would start a load of the saved
            // playlist. That PLAY intent is itself wrapped in a PendingIntent and handed to the
            // cache service with the download request. Live streams and non-downloadable items are
            // refused.
            case CONTEXT_DOWNLOAD_FOR_PLAY: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Each PendingIntent gets its own request code from RequestCodes.next().
                // PendingIntent matching ignores extras, so a fresh code keeps this one from
                // matching an earlier one and reusing its old track index.
                int startDownloadRequestCode = RequestCodes.next();
                Playlist expandedPlaylist = playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.fenvetor.virginia.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                if (expandedPlaylist != null) {
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", expandedPlaylist.id);
                }
                intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio132114_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                }

                // The load intent names the same JSON file that loadPlaylist and savePlaylist use.
                Intent intentLoadPlaylist = Radio132114_PlaylistManager.createLoadIntent(this, "Radio132114_playlist.json");

                PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, RequestCodes.next(),
                    intentLoadPlaylist, 0);

                intent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

                PendingIntent afterDownloadIntent = PendingIntent.getService(this, startDownloadRequestCode,
                    intent, 0);
                // A null PendingIntent stops here with an error toast; the menu still counts as
                // handled.
                if (afterDownloadIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service takes the request directly; otherwise the same download
                // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.uri, false, true, afterDownloadIntent);
                } else {
                    Intent taskIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    taskIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                    taskIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                    taskIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                    startService(taskIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_DOWNLOAD_FOR_CACHE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Same routing as download-then-play, but with AUTOPLAY false and no follow-up
                // intent.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri);
                    return true;
                }

                Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the menu falls through as
                // handled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, and turn auto-start off before sending the action.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case CONTEXT_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Restarting the current track resets the service and calls setProgress2 with 0 for
            // its URI; for any other row only setProgress2 runs, and only if the cache service is
            // bound. The list is redrawn when something changed.
            case CONTEXT_PLAY_FROM_START: {
                if (audioService == null || playlist == null) break;
                boolean handled = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.reset();
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(position), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case CONTEXT_DELETE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(audioItem.uri);
                        return true;
                    }

                    Intent intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE", null, getApplicationContext(),  AudioCacheService.class);
                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Dialog ids and context-menu group ids are separate number spaces, so TRACK_INFO_DIALOG and
     * CONTEXT_NOTIFICATION_SOUND can both be 2. Groups 1 to 3 are also used as permission request
     * codes.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int TRACK_INFO_LOADING_DIALOG = 3;
    protected static final int CONTEXT_TRACK_INFO = 6;
    protected static final int CONTEXT_RINGTONE = 1;
    protected static final int CONTEXT_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_ALARM_SOUND = 3;
    protected static final int CONTEXT_SHARE = 4;
    protected static final int CONTEXT_DOWNLOAD_FOR_PLAY = 11;
    protected static final int CONTEXT_DOWNLOAD_FOR_CACHE = 12;
    protected static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_PAUSE = 16;
    protected static final int CONTEXT_STOP = 17;
    protected static final int CONTEXT_PLAY_FROM_START = 18;
    protected static final int CONTEXT_DELETE = 19;

    /**
     * A permission round trip remembers which set was asked for (1, 2 or 3) and which row; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the write-settings screen; it differs from the storage permission codes 1
     * to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * From API 23 the user grants writing system settings at runtime, so Settings.System.canWrite
     * decides; below that the method reports true without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings screen for
     * this package and returns early so the pending values survive until onActivityResult; Cancel
     * or dismissing the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri myUri = Uri.parse("package:com.fenvetor.virginia");
                            intent.setData(myUri);
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            return;
                        }
                        case Dialog.BUTTON_NEGATIVE: {
                            break;
                        }
                    }
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Back from the write-settings screen, the result code is not consulted; permission is checked
     * again. If granted, the remembered set continues through startRingtoneSet, which may still
     * ask for storage permission; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    startRingtoneSet(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the storage permission requests from startRingtoneSet. A grant
     * continues with pendingItemIndex and maps code 3 to ringtone type 4; an empty grantResults,
     * as after an interrupted request, counts as denied. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Perform file save action again.
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Perform file save action again.
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Perform file save action again.
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending action and makes sure storage can be written. Without the permission it
     * either shows the rationale first or requests at once, and the answer comes back through
     * onRequestPermissionsResult. With it, the request code maps to a ringtone type, 1 to 1, 2 to
     * 2 and 3 to 4, and the service starts.
     */
    private void startRingtoneSet(final int requestCode, final int index) {
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The request uses pendingPermissionCode, which still equals
                                // requestCode while this dialog is up.
                                case Dialog.BUTTON_POSITIVE: {
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Radio132114.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break;
                                }
                                case Dialog.BUTTON_NEGATIVE: {
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unknown code starts nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(index, 1);
                    break;
                case 2:
                    startSetRingtoneService(index, 2);
                    break;
                case 3:
                    startSetRingtoneService(index, 4);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and phone hardware when the type is 1. Each failure shows its own toast; on
     * success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void startSetRingtoneService(final int index, final int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(externalStorageState)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index)
                    ? currentPlaylist.getItem(index)
                    : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    service.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG)
        .show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException, so callers must pass a mapped type and not the request code 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several;
     * null or empty messages are ignored.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloading ads after start-up delay
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * A white background is ignored and the controls keep their colour; any other swatch colour
     * paints them. Text and icon colours are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    // Attributes

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private Toast toast = null;

    /**
     * Views are looked up lazily and cached; titleView and seekBar are cleared in onStop and found
     * again on demand.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Non-null only while the refresh item is in the menu; the spinner methods check it.
     */
    private MenuItem refreshItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both are the same list, so both then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF, white with alpha
     * lowered from 0xFF to 0xDF.
     */
    private int textColor = Color.WHITE - 0x20000000;
    private int accentTextColor = Color.WHITE - 0x20000000;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding is
     * true from bindService until onStop. Either one blocks a second bind in onStart.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound;
    private boolean retainingConfig;
    /**
     * These switches gate the context-menu entries and the matching selections; ringtone,
     * notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Whether the refresh item is kept; true for expandable playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made while refreshItem is missing, so onCreateOptionsMenu can
     * start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Next visibility the blink runnable applies to the time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * True while the info dialog is up; gettingTrackInfoItem is the item whose lookup is pending.
     * Both survive recreation through the bundle.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    private PlaylistLoader cacheStateListener;

    /**
     * Last text given to setTrackTitle, kept for saving and for the checks against no_track in the
     * Stopped and now-playing handling.
     */
    private String statusText;
    /**
     * Fields the info dialog shows; onPrepareDialog reads them and the bundle keeps them.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Overwritten from preferences in every onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    /**
     * Track index from the launch intent; -1 when absent or once used.
     */
    private int autoPlayTrack = -1;
    private boolean shouldAutoPlay;
    /**
     * The running lookup; cancelled by the loading dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Compared in hasNewHtml; volatile so a value written on another thread is seen on the UI
     * thread.
     */
    volatile String lastBadHtml;

    private int rotation = -1;


    //==============================================================================================
    // Private methods
    //==============================================================================================

    private void applyThemeColors(int textColor) {
        // Color.WHITE means no explicit colour: the text colour then comes from the toolbar theme,
        // or stays as it was when that theme attribute is absent, so white itself cannot be
        // requested. The accent is a tint derived from the text colour; play, pause and stop icons
        // get an SRC_IN filter that recolours their visible pixels, and title and time get the
        // text colour.
        if (textColor != Color.WHITE) {
            this.textColor = textColor;
        } else {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        this.accentTextColor = this.textColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.accentTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)", followed by " "
     * and the URI if the item is shareable. With no title, only the URI is used. A null item
     * yields an empty text.
     */
    private String buildListeningText(AudioItem listenItem) {
        String itemTitle = "";
        if (listenItem != null) {
            String title = listenItem.title;
            if (title != null && title.length() > 0) {
                String artist = listenItem.artist;
                String album = listenItem.album;
                String year = listenItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist the bracket opens with the album or the year; for example
                // album "B" and year "1999" give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle = title + " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                } else {
                    itemTitle = title;
                }
                if (listenItem.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += listenItem.uri;
                }
            } else {
                String pathString = listenItem.uri;
                if (pathString != null && pathString.length() > 0) {
                    itemTitle = listenItem.uri;
                }
            }
        }
        // Wrapping happens only for non-empty text, so an empty result lets callers fall back to
        // the app name.
        String listeningToText = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
        return listeningToText;
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty name; getFilePath turns the cache name into a
     * path that is then checked on disk.
     */
    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI new; a null URI is never new.
     */
    private boolean hasNewHtml(String htmlPage) {
        return htmlPage != null && !htmlPage.equals(lastBadHtml);
    }


    /**
     * Acts only while the service plays this playlist. The title is set only when titleView is
     * null, the time shows the service position or "0:00" for -1, and a playing service restarts
     * the once-a-second progress chain after removing any posted one, so a second chain is not
     * added. Buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the time view up on first use; does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132114.PlaylistManager.action.LOAD", null, this, Radio132114_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132114_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty base playlist carrying
     * folder, modes and id is published with setLoadedPlaylist before startService, so it is in
     * place when the EXPAND intent is handled. The resource array ids say what to expand,
     * SAVE_AFTER_EXPANDING asks for a save, and the spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132114.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132114_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132114/radio_playlist_516165_504518_132114";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist basePlaylist = builder.build();
        Radio132114_PlaylistManager.setLoadedPlaylist(basePlaylist);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132114_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132114_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132114_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132114_track_types);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132114_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks it to save under
     * the fixed file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132114.PlaylistManager.action.SAVE", null, this, Radio132114_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132114_playlist.json");
        Radio132114_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of the two is visible: pause only while playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPausePlay = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPausePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPausePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu is not built yet, the flag stays true and onCreateOptionsMenu starts the
     * spinner; for example onCreate calling this during an expansion shows the spinner once the
     * menu appears.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives into the next
        // save.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
     * preferences, plus the playlist's playback state and current index; refreshPlaylistAdapter
     * scrolls back to that row. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Finishes a lookup: clears the task and pending item, then on the UI thread replaces the
     * loading dialog with the info dialog. With stream data the title gets the current song after
     * a blank line, for example "Radio", two separators, "Tune", and a status block lists
     * listeners, peak, max and bitrate; status 0 reads offline, any other value online. Artist,
     * album and year are cleared and the scroll resets to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_LOADING_DIALOG);

                    String shoutcastStats = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
                        int resId;
                        if (info.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        shoutcastStats += getString(resId) + separator;
                        shoutcastStats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutcastStats += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcastStats += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcastStats += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastStats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers before they fill the fields: the lookup is over, so neither
     * the task nor the pending item is kept for a later save.
     */
    void checkPlayLocally() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Called by the track info helpers once the fields are filled: the info dialog opens at its top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before dialog 2 is shown; onPrepareDialog fills it, so there
     * is nothing more to stop.
     */
    void stopGetTrackThread() {
    }

    // Merges the loaded playlist with the one the audio service is currently using
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A service list that is neither equal to the current local list nor the same list as the
        // new one is left untouched, and the new list is not handed over. Otherwise the new list's
        // index follows the service: its index when that item matches what plays, else the
        // now-playing item found by item, then by URI. Example: service index 2 but the
        // now-playing item at 5 in the new list gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist serverPlaylist = audioService.getPlaylist();
            if (serverPlaylist != null) {
                Playlist.prepare();
                if (!serverPlaylist.isEqualTo(playlist)) {
                    if (!serverPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = serverPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serverPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            newIndex = newPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so the new list reflects what the service is doing;
                // with no playlist in the service, the new list is handed over directly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", 0);
    }

    /**
     * Saved preference first, then the local playlist, then the service, then SEQUENTIAL. A saved
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * The mode goes to the local playlist and the service's playlist, which may be the same
     * object, then to preferences; the toast only shows for a non-empty message, so menu changes
     * stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as the shuffle change, but the service gets the mode through setRepeatMode and
     * the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the local cursor first, even when nothing plays. Playback needs both an adapter item
     * at that index and a known service; the service gets this playlist and auto-start off, then
     * PLAY with the index. titleView is cleared so the next updatePlaybackUi shows the new title;
     * if the binding was lost, binding again brings that update through onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            // The first call creates the adapter with this activity as both listeners; later calls
            // only swap its playlist.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132114);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePlaybackState stored, or to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs only once the service is bound. If the service is not bound yet,
        // onServiceConnected performs it instead. An explicit track from the launching intent
        // takes precedence over shouldAutoPlay, and it is used up whether or not it plays. The
        // test reads as isStopped() || (isPaused() && !isSamePlaylist), because && binds tighter
        // than ||.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // After either decision auto-play is spent, so later playlist loads do not start
            // playback again; for example AutoPlayTrack 2 with a stopped service plays row 2 once.
            shouldAutoPlay = false;
        }
    }

    /**
     * Reports true unless a TelephonyManager exists and says the phone type is PHONE_TYPE_NONE; a
     * device without that service counts as a phone.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private static String getEventName() {
        // Gives "radio_event".
        String activityClass = "Radio";
        return activityClass.toLowerCase() + "_event";
    }

    /**
     * The test used throughout to choose between service commands and local cursor moves: true
     * only when the service is known and holds the same list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    //==============================================================================================
    // Audio service lifecycle
    //==============================================================================================

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and marks the binding live, then refreshes
        // the controls and starts blinking if it is paused on this list. A service already holding
        // the same list lends this activity its instance, so both share one object; a service with
        // no or an empty list receives ours. Auto-play then follows the same rules as
        // refreshPlaylistAdapter.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            isTimeEnabled();
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Pass the playlist
            if (playlist != null && audioService != null) {
                Playlist workingPlaylist = audioService.getPlaylist();
                if (workingPlaylist != null && workingPlaylist.size() != 0) {
                    if (playlist.isSameAs(workingPlaylist)) {
                        playlist = workingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(workingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // Auto-play is allowed when the service is stopped, or paused on another list.
                // Example: service paused on a different playlist and AutoPlayTrack 4 in the
                // launch intent plays row 4; paused on this list nothing plays, and both flags are
                // cleared either way.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its old reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132114_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheStateListener = null;
            isCachingEnabled();
        }
    };

    /**
     * Updates the controls from service broadcasts, ignoring every one unless the service holds
     * this playlist. State changes set buttons, blink and time per state and redraw the list;
     * position and now-playing broadcasts update time and title; an error shows its message as the
     * title; TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(intentAction)) {
                String extraState = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets time and seek bar to
                        // zero.
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        isSeekEnabled();
                        isTimeEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped zeroes seek bar and time, shows play, stops the blink and clears
                        // the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so row markers follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent and is formatted by
                    // TimeFormatter for the time view.
                    int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeEnabled();
                    int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, non-empty text is blanked unless the
                // title shows no_track; for example status "Song" and text "Next" give "", but
                // status no_track keeps "Next".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.fenvetor.virginia.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to manager broadcasts. LOADED and EXPANDED replace the playlist, keeping the old
     * repeat mode and the saved shuffle mode, sync it with the service and rebind the list; LOADED
     * also saves it. NOT_LOADED falls back to expanding from resources; ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // keepSamePlaylist is decided against the old playlist before it is replaced: true
                // when the service holds no list or the same list.
                boolean keepSamePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    keepSamePlaylist = true;
                }

                // Preserve previous settings.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist basePlaylist = Radio132114_PlaylistManager.getLoadedPlaylist();

                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Always save new playlist
                    savePlaylist();

                    // When the service held this list or none, it is given the new instance.
                    if (keepSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeEnabled();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }

                    isCachingEnabled();
                }
            } else if ("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                reloadPlaylist();
            } else if ("com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                boolean keepSamePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    keepSamePlaylist = true;
                }

                // Preserve previous settings.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist basePlaylist = Radio132114_PlaylistManager.getLoadedPlaylist();

                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (keepSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner stops after any EXPANDED broadcast, even one that delivered no
                // playlist.
                stopRefreshSpinner();
            } else if (!"com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.fenvetor.virginia.Radio132114.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Audio player control
    //----------------------------------------------------------------------------------------------

    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. It starts when the service
        // pauses on this list and is stopped, with the view made visible, on preparing, playing,
        // stopping and in onStop.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service plays, on the seek bar if there is one and on
     * the time view otherwise; a position of -1 shows "0:00". Once the service stops playing no
     * repost is made and the chain ends until updatePlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isTimeEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


}
