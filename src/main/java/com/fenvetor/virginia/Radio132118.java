/*
 * Radio screen that lists a playlist, drives playback through a bound AudioService and shows
 * per-track info dialogs. The playlist comes straight from resource arrays or, when expandable,
 * from a PlaylistManager service that loads, expands and saves it. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver applies. Playback commands go out as service intents;
 * state, position and now-playing text come back as broadcasts to AudioServiceReceiver. Track info
 * works in two steps: showing dialog 3 starts a lookup for pendingItem, and the result fills the
 * trackInfo fields and opens dialog 2. The service binding and the receivers are set up in onStart
 * and torn down in onStop.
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
 * Also acts as click listener for the player buttons and as item and context menu listener for the
 * playlist adapter, so all three routes end in the methods below.
 */
public class Radio132118 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Dialog ids for onCreateDialog and onPrepareDialog. Dialog 2 shows the gathered track info.
     * Dialog 3 is the progress dialog whose preparation starts the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound change.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Sound types understood by SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    /**
     * REQUEST_ALARM is 3 but TYPE_ALARM is 4, so a context menu group can never be passed on as a
     * sound type directly; setAsRingtoneWithPermission and onRequestPermissionsResult map one to
     * the other.
     */
    private static final int TYPE_ALARM = 4;

    private static boolean reloadOnResume = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it. It is
     * saved across recreation, and onCreate uses it to pick the cache age.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName for the share text fallback.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * While a sound change waits on a permission, permissionRequestCode holds the context menu
     * group (1 to 3) and pendingSoundType holds the list position. -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private Playlist playlist;
    private PlaylistLoader loaderTask;
    private Toast toast = null;
    /**
     * Starting icon and tint colors, kept until applyToolbarTheme replaces them.
     */
    private int iconColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Next visibility that the blink timer applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind request in
     * flight, so onStart does not bind twice and onStop still unbinds before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Created during construction with that thread's looper, so posted runnables run on the thread
     * that owns the views. showTrackInfo and the lookup fallbacks rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * List index to start once both the list and the service are ready. It is read from the
     * AutoPlayTrack extra on a fresh launch; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Content of the track info dialog, written before dialog 2 is shown and saved across
     * recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, restored by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. It is set before dialog 3 is shown and cleared when
     * the result arrives or the lookup is abandoned; it is also saved so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose info lookup failed; a live item with this uri skips the stream
     * lookup. Being volatile, a write from any thread is visible to the thread that later reads
     * it.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner is requested before the menu item exists; setupActionMenu then
     * starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * playlistIsExpandable means the manager builds the list, and needRefreshAction keeps the
     * refresh menu item. shouldAutoPlay starts the first track once, on a fresh launch.
     * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean playlistIsExpandable, needRefreshAction, shouldAutoPlay, retainingInstance;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toggles the time view on each tick, so paused playback shows a blinking time. It starts on
     * Paused and stops on the other states and in onStop, each of which makes the view visible
     * again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, is saved across
     * recreation, and is compared with the no-track text before titles are blanked.
     */
    private String statusText;

    /**
     * On connect it takes the service from the binder's serviceRef, refreshes the controls,
     * reconciles the service's playlist with this one and runs any pending auto-play. On
     * disconnect only the bound flag drops.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    // serviceRef.get() may give no service, which is why every later step checks
                    // audioService for null.
                    audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
                    serviceBound = true;

                    updatePlaybackUi();

                    // Binding can complete while the service is already paused on this list, so
                    // the blinker is started here as well as on a Paused broadcast.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();

                        // Three cases. If the service holds this same list and it is non-empty,
                        // the service's copy is adopted so its current index and state survive,
                        // and the adapter shows it. If it holds a different non-empty list, that
                        // list is left alone. If it holds no list or an empty one, this list is
                        // handed over.
                        if (currentPlaylist != null && currentPlaylist.size() != 0) {
                            if (playlist.isSameAs(currentPlaylist)) {
                                playlist = currentPlaylist;
                                // Player type 3 is the value this screen sets wherever it hands
                                // its list to the service.
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                        }

                        // Auto-play may start only when the service is stopped, or paused on
                        // another list, so a paused session of this list is not restarted.
                        // Example: autoPlayTrack 4 with the service stopped plays index 4. The
                        // markers are cleared whether or not anything played, so auto-play happens
                        // at most once.
                        boolean canAutoPlay = audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                        // An explicit AutoPlayTrack index wins over the plain first-track
                        // auto-play.
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            shouldAutoPlay = false;
                        } else if (shouldAutoPlay) {
                            if (canAutoPlay) {
                                playTrackAt(0);
                            }
                            shouldAutoPlay = false;
                        }
                    }
                }

                // Only the flag drops; audioService keeps its last reference, and later calls
                // still guard with null checks rather than with this flag.
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    // The cache service is switched to audio_cache.dat before this screen's
                    // Radio132118_cache.dat is loaded into it.
                    audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.switchCache("audio_cache.dat");

                    audioCacheService.loadIfNotMissing("Radio132118_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheBound = false;
                    // loaderTask is dropped together with the cache connection.
                    loaderTask = null;
                }
            };

    /**
     * Repaints the playback position once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the chain; updatePlaybackUi starts it again. With a
     * seek bar it also moves the bar; without one it reposts on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    // -1 means no position: the bar is given -1 and the time reads 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared ParentChecker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means use the text color of the toolbar theme, or keep the current color when no such
     * theme is set; any other value is used as is. The tint color is then derived from that theme
     * and the chosen color. The chosen color goes onto the play, pause and stop icons, where
     * SRC_IN recolors them and keeps their shape, and onto the title and time text. Views missing
     * from the layout are skipped.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = swatchColor;
        }

        toolbarTintColor = iconColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(iconColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(iconColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(iconColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager to load Radio132118_playlist.json, limited by the expiry age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist. onRestart passes 86400000
     * (24 hours); onCreate passes the same, or 0 while track info is showing or pending.
     */
    private void loadPlaylistFromCache(long expiry) {
        Intent loadIntent =
                new Intent("com.fenvetor.virginia.Radio132118.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio132118_PlaylistManager.class);

        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132118_playlist.json");
        loadIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(loadIntent);
    }

    /**
     * Receives a stream info result. It clears the lookup state at once and does all view work in
     * a runnable posted to handler. A null or empty result shows the item title alone with no
     * trackInfoShoutcast section. Otherwise a non-empty song title follows a blank line: "Radio
     * One" and "Song X" give "Radio One", two line separators, then "Song X". trackInfoShoutcast
     * then lists status, listeners, peak, max and bitrate on five lines.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String nl = System.getProperty("line.separator");

                    // empty() is compared with ==, so only that exact instance counts as empty;
                    // other results fall through to the else branch.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        String shoutcastInfo = info.getSongTitle();

                        if (shoutcastInfo.length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online, zero as offline.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        trackInfoShoutcast =
                                status + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream results carry no artist, album or year, so those sections stay
                    // hidden. The scroll is reset so the new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list. It saves the mode's enum
     * name under PLAYLIST_MODE in the shared audio preferences, where getShuffleMode reads it
     * back. The message is toasted only when it is non-empty, so the options menu's null shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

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
     * Applies the repeat mode to the service and to this list and saves its enum name under
     * REPEAT_MODE. As with the shuffle mode, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    /**
     * Stores, in the activity's own preferences, the first fully visible row (0 when none is fully
     * visible) and, with a list, its playback state name and current index. refreshPlaylistView
     * scrolls back to listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != -1 ? index : 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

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
     * Refreshes title, time and buttons, but only while the service plays this screen's list. The
     * title is pushed only when no title view is cached yet, as after playTrackAt or onStop drop
     * it; otherwise broadcasts keep it current.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                String progressText = "0:00";

                if (currentPosition != -1) {
                    progressText = TimeFormatter.format(currentPosition);
                }

                setTimeText(progressText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before reposting keeps a single update chain even when this
                        // runs repeatedly, as on every Playing broadcast.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only while the service's list is
     * this one, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri is
     * appended with a space when showsUri() is true. Without a title the uri alone is used, or ""
     * if there is none. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String results = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                results = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    results += " (";

                    if (hasArtist) {
                        results += artist;

                        if (hasAlbum) {
                            results += ", " + album;
                        }

                        if (hasYear) {
                            results += ", " + year;
                        }
                    } else {
                        // Without an artist the album leads: album "B" with year "2001" gives
                        // "Song (B, 2001)", and a year alone gives "Song (2001)".
                        if (hasAlbum) {
                            results += album;

                            if (hasYear) {
                                results += ", " + year;
                            }
                        } else if (hasYear) {
                            results += year;
                        }
                    }

                    results += ")";
                }

                // hasShareableUri() decides whether the uri follows; a space separates it from any
                // text before it.
                if (item.hasShareableUri()) {
                    if (results.length() > 0) {
                        results += " ";
                    }

                    results += item.uri;
                }
            } else {
                results = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return results.length() > 0 ? getString(R.string.listening_to, results) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The intent carries
     * only resource ids and the file name. So a builder with this screen's folder, saved shuffle
     * mode, repeat OFF and the class name as id is handed over through setCurrentPlaylist. The
     * manager is told to save after expanding and answers PLAYLIST_EXPANDED or ERROR, both of
     * which hide the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("com.fenvetor.virginia.Radio132118.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio132118_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132118/radio_playlist_516165_504518_132118";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio132118_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132118_track_files);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132118_track_titles);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132118_track_descriptions);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132118_track_types);
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132118_playlist.json");
        expandIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * saved by savePlaybackState. Returns at once before the recycler view exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio132118);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play runs once per launch: both markers are cleared whether or not a track started.
        // A track starts only if the service is stopped, or is paused on a different list, so a
        // paused session of this same list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Sends one list item to SetRingtoneService as ringtone, notification or alarm sound. Any
     * failed precondition ends with a long toast instead: no mounted external storage, no list, an
     * invalid position, a live stream, or a ringtone on a device without phone service. The
     * service's outcome arrives at SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasPhoneService() && type == TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;

                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, told apart by its which argument. Back or an outside touch
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending change, with the group in permissionRequestCode and the position in
     * pendingSoundType, then asks the user. Accepting opens the system screen for writing settings
     * for this package, and its result arrives in onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS. Declining or cancelling clears the pending change.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        pendingSoundType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily and does nothing when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the service is known and holds this screen's list; most service-driven UI
     * updates and the prev/next routing depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Selects position in the list first, even if nothing can play. If the adapter has an item
     * there and the service is known, it hands the list to the service and starts the play action
     * with that index. trackTitleView is dropped so that updatePlaybackUi pushes the new title.
     * Without a binding it binds using the play intent; otherwise the controls refresh now.
     * recyclerView must already exist, as onCreate ensures.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Preferences shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE;
     * distinct from getPreferences, which holds list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved PLAYLIST_MODE, else the current list's or service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // valueOf needs the stored text to be a ShuffleMode constant name, as written by
        // setPlaylistMode; any other text makes it throw.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode results = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (results == null) {
            if (playlist != null) {
                results = playlist.shuffleMode;
            } else if (audioService != null) {
                results = audioService.getShuffleMode();
            } else {
                results = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return results;
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2, 4) to display names; any other
     * value, such as the group id 3, throws.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when no title view is found, so the title survives until a view
     * appears or the activity is recreated.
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
     * Below Android M no runtime grant is needed, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Records the group and position, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or a direct request asks for the permission, using the group as request code so
     * onRequestPermissionsResult can tell the sound type. The pending values stay set until then.
     * With the permission, the group maps to a type (1 to 1, 2 to 2, 3 to 4) and setAsSound runs
     * at once, after which the pending values are cleared.
     */
    private void setAsRingtoneWithPermission(final int type, int position) {
        permissionRequestCode = type;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio132118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        switch (type) {
            case REQUEST_RINGTONE:
                setAsSound(position, TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsSound(position, TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsSound(position, TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of queueing after
     * it.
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
     * False for a null uri, so such a stream never starts a lookup. Otherwise true unless the uri
     * equals the last failed one.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called by the track info helpers: the lookup is over, so nothing is left pending.
     */
    void ensureMediaController() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info helpers: a new track info dialog opens at the top.
     */
    void makeTrackInfoGlyphs() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before the dialog opens; dialog 3 is already removed.
     */
    void addMasterSubscriptionInfo() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. Nothing is handled unless
     * isPlaybackActive holds, so broadcasts about another list leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, pause shows,
                    // blinking stops, and the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    // The title is blanked unless it already shows the no-track text, so that
                    // message stays visible after a stop.
                    case Stopped:
                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra gives position 0, shown as the formatted time of
                // 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);

                    setTimeText(text);
                } else {
                    final int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);

                    setTimeText(text);
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track message. While stopped, any other title is
                // blanked, matching the Stopped branch above.
                String text = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();

                        if (currentState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's answers: a loaded or expanded list replaces this one and is synced to
     * the service. A missing saved list triggers expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is decided against the old list, before playlist is replaced below: it
                // is true when the service has no list or holds this screen's previous one.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load, while shuffle follows getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist =
                        Radio132118_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list, with the modes just applied, is written back
                    // through the manager.
                    savePlaylistState();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A load can arrive while the service is already paused on this list, so the
                    // blinker starts here too.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for a load, playNow looks at the list held before the replacement below.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist =
                        Radio132118_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save request here; the expand request already asked the manager to save
                    // afterwards.
                    refreshPlaylistView();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no list was handed over.
                hideRefreshProgress();
            } else if ("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING needs handling, to stop the spinner; load and save
                    // errors are ignored. valueOf throws on a status name it does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Removes the spinner action view and cancels any spinner still waiting for the menu.
     */
    private void hideRefreshProgress() {
        MenuItem item = refreshMenuItem != null ? refreshMenuItem : null;

        if (item != null) {
            MenuItemCompat.setActionView(item, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts an indeterminate spinner in the refresh item. Before the menu exists it sets
     * startProgressWhenReady instead, and setupActionMenu starts the spinner then.
     */
    private void showRefreshProgress() {
        MenuItem item = refreshMenuItem != null ? refreshMenuItem : null;

        if (item != null) {
            MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The list itself travels through the static setCurrentPlaylist, as the intent names only the
     * file.
     */
    private void savePlaylistState() {
        final Intent saveIntent =
                new Intent("com.fenvetor.virginia.Radio132118.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio132118_PlaylistManager.class);

        saveIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132118_playlist.json");
        Radio132118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service's list equals the activity's playlist (already the new one when
                // called from the receiver), its index is left alone. If it is a different list
                // altogether, the method returns and the service keeps it. Otherwise the new
                // instance takes over the current track: the service's index when it still points
                // at the playing item, else the playing item's position found by item, then by
                // uri. Example: the service is at 2 playing X, and X sits at 5 in the new list, so
                // the index becomes 5.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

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

                    // An index of -1, or one past the end of the new list, leaves its selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    // Play resumes from the list's current index, or 0 without a list, always with
                    // player type 3.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service while it plays this list. Otherwise they only
                // move this list's selection and redraw the rows; no sound starts.
                if (isPlaybackActive()) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());

                    startService(nextIntent);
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
                // Toggles: sequential becomes shuffle, and any other mode becomes sequential.
                boolean shuffleOn = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                if (shuffleOn) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a list
                // the cycle starts from OFF.
                final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state each time the screen loses focus, so
        // refreshPlaylistView can return to them.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Handles the return from the write-settings screen. With the grant, the pending change
     * continues through setAsRingtoneWithPermission, which may still need the storage permission.
     * Without it, the pending change is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingSoundType != -1) {
                        setAsRingtoneWithPermission(permissionRequestCode, pendingSoundType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    /**
     * The request code is the context menu group, so it selects the sound type, while
     * pendingSoundType holds the position. A denied or empty result does nothing. The pending
     * values are cleared in every case, also for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_RINGTONE);
                }

                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For an expandable list, coming back resumes ads and acts on the manager's last status:
     * EXPANDED expands again, and SAVED reloads the saved file if it is under 24 hours old. Other
     * statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio132118_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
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
        // Marks the hand-over of a retained instance; the next onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, the last failed uri, the track info
     * fields and dialog state, the spinner and refresh flags, and the status text. The keys must
     * match onCreate exactly, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and registers the three local receivers, each only once; onStop undoes
     * both. localBroadcastManager must already be set, which onCreate does first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from starting while the first has not yet connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.fenvetor.virginia.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            startIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.fenvetor.virginia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.virginia.Radio132118.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls if the service is already bound; a fresh bind does the same in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and no save is already running.
        if (playlistIsExpandable && !Radio132118_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // A running cache sync is cancelled; its loop checks cancellation before each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stopping the blinker could leave the time hidden mid-blink, so the time is made visible.
        if (progressBlinker != null) {
            progressBlinker.stop();

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Unbinding also covers a bind still in flight, which is why serviceBinding is checked as
        // well.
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

        // Cached views are dropped so the next start looks them up again, and updatePlaybackUi
        // pushes the title.
        trackTitleView = null;
        seekBar = null;

        // Progress updates stop while the screen is away; the next start resumes them.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 inflates a fresh info view each time it is created and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Closing it by OK or cancel clears
     * showingTrackInfo so it is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            // Dialog 3 is an indeterminate progress dialog. Cancelling it aborts a running lookup,
            // forgets the item and removes the dialog so it is built anew next time.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog result = new ProgressDialog(this);

                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return result;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs on every showDialog. For dialog 2 it fills the five sections from the trackInfo
        // fields. For dialog 3 it starts the lookup for pendingItem, so showing dialog 3 is what
        // triggers the fetch.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                int active;

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its value is
                // non-empty, and all three are hidden otherwise; album, year, trackInfoShoutcast
                // and description repeat this pattern.
                active = trackInfoArtist != null && trackInfoArtist.length() > 0 ?
                        View.VISIBLE :
                        View.GONE;

                if (active == View.VISIBLE) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                active = trackInfoAlbum != null && trackInfoAlbum.length() > 0 ?
                        View.VISIBLE :
                        View.GONE;

                if (active == View.VISIBLE) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                active = trackInfoYear != null && trackInfoYear.length() > 0 ?
                        View.VISIBLE :
                        View.GONE;

                if (active == View.VISIBLE) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // trackInfoShoutcast is non-empty only after a stream result with info, so other
                // items never show this section.
                active = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ?
                        View.VISIBLE :
                        View.GONE;

                if (active == View.VISIBLE) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                active = trackInfoDescription != null && trackInfoDescription.length() > 0 ?
                        View.VISIBLE :
                        View.GONE;

                if (active == View.VISIBLE) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; with no
                        // description the saved offset is not applied.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingItem;

            if (item != null) {
                // Live streams use StreamInfoTask unless their uri failed before, in which case
                // empty info is shown without a lookup. A failed lookup records the uri in
                // lastBadHtml.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        // The lookup task is kept in infoTask so that cancelling dialog 3 or
                        // destroying the activity can stop it.
                        StreamInfoTask.DownloadListener listener = new Radio132118ResultListener(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback listener = new Radio132118TrackInfoCallback(this, item);

                // Asset tracks open the file from folder/uri, or from uri alone when the
                // folder is null or empty. If it cannot be opened, the item's own title and
                // description are shown instead of an error.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String uri = item.uri;
                        // Example: folder "F" and uri "a.mp3" open the asset "F/a.mp3"; without a
                        // list, the default folder is used.
                        String folder = playlist != null ? playlist.folder
                                : "Radio132118/radio_playlist_516165_504518_132118";
                        String name = folder != null && !"".equals(folder) ?
                                folder + "/" + uri :
                                uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio132118TrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Any other item is looked up remotely by its uri, reporting to the same callback.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Radio132118ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Pins share to the action bar with its icon, or removes it. Refresh is kept only when
     * needRefreshAction holds, and a spinner requested before the menu existed is started here.
     */
    private void setupActionMenu(Menu menu) {
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int menuResId = R.menu.radio_list_options_menu;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(menuResId, menu);
        setupActionMenu(menu);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. The group
     * id picks the action: 6 for track info, 1 to 3 for the sound types, 4 for share. Nothing is
     * added for an invalid position, and the ringtone entry needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id, with the position taken from the item id. Cases that break
        // instead of returning reach the analytics calls at the end and return true.
        int i = item.getItemId();

        if (i != -1) {
            final int position = i;

            switch (item.getGroupId()) {
                // Showing dialog 3 starts the lookup for pendingItem in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    return true;
                // Downloads a downloadable, non-live item and plays it once done. The play intent
                // carries index, player type, list id, manager prefix, title and a pending intent
                // that reloads the saved list. It is wrapped as a PendingIntent for the download.
                // Fresh request codes from RequestCodes.next() keep these PendingIntents apart. If
                // the PendingIntent cannot be made, a toast reports it.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent("com.fenvetor.virginia.audio.action.PLAY",
                                            null, this, AudioService.class);

                            playIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio132118_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio132118_PlaylistManager.createLoadIntent(this, "Radio132118_playlist.json");

                            playIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pending != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY and the
                                // pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pending);
                                } else {
                                    Intent intent =
                                            new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }

                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();

                            return true;
                        }
                    }

                    return true;
                // Plain download with no auto-play, sent through the bound cache service or as a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }

                                return true;
                            }
                        }
                    }

                    return true;
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    return true;
                case 14:
                // Both groups simply play the row through playTrackAt.
                case 15:
                    playTrackAt(position);
                    break;
                // Pause and stop act only on the row that is current in the list the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            String action = audioService.getPauseAction();
                            Intent pauseIntent = new Intent(action, null, this, audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }
                    }

                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            String action = audioService.getStopAction();
                            Intent stopIntent = new Intent(action, null, this, audioService.getClass());

                            startService(stopIntent);
                            return true;
                        }
                    }

                    return true;
                // Resets the row. If it is playing, the service is reset. The cached progress is
                // set to 0 whenever the cache service is bound. Rows redraw only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);

                                audioCacheService.setProgress2(uri, 0);
                            }

                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);

                            audioCacheService.setProgress2(uri, 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                deleteIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }

                    return true;
                // Each sound entry first makes sure settings may be written, then continues to the
                // storage permission check in setAsRingtoneWithPermission.
                case REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    return true;
                case REQUEST_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    return true;
                case REQUEST_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    return true;
                // Shares the row's now-playing text as plain text, falling back to "listening to"
                // plus the app name.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text =
                                            getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. The shuffle options leave success false, so
        // super.onOptionsItemSelected is also offered them and its answer is returned.
        boolean success = false;
        int i = item.getItemId();

        // Refresh saves the scroll position and rebuilds the list through the manager.
        if (i == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                success = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                success = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                success = true;
            }
        } else if (i == R.id.goto_current_track) {
            success = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        } else if (i == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            success = false;
        } else if (i == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            success = false;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(stopIntent);
            }

            success = true;
        } else if (i == R.id.share) {
            // The text comes from the service's now-playing text, unless that is the no-track
            // message, followed by a shareable uri. Without a service track it comes from this
            // list's current item, and as a last resort it is "listening to" plus the app name.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    if (!nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                boolean showURL = audioItem != null && audioItem.hasShareableUri();

                if (showURL) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text =
                        getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            success = true;
        }

        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return success;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and the list, restores track info state, decides auto-play, and gets
     * the playlist either from the manager or from resources. localBroadcastManager is set first
     * because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132118_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // themeColor starts at -1 and is only filled here if still unset.
            themeColor = AppInfo.getAppNameResId(this);
        }

        // True when the track info dialog was showing or still loading
        boolean trackInfoPending = false;

        // Restores what onSaveInstanceState wrote. trackInfoPending becomes true when dialog 2 was
        // showing or a lookup item was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;

        if (intent != null) {
            // A recreated activity takes neither auto-play marker. A launch flagged
            // fromNotification still takes an AutoPlayTrack index but skips the first-track
            // auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = savedInstanceState == null &&
                !launchedFromNotification;

        // If the manager is not already loading, an expandable list is loaded from the saved file,
        // with a max age of 86400000 (24 hours), or 0 while track info is showing or pending. A
        // fixed list is built from the resource arrays and shown now.
        if (!Radio132118_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio132118_track_types,
                    R.array.Radio132118_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                long timeExpiry = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                loadPlaylistFromCache(timeExpiry);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Radio132118/radio_playlist_516165_504518_132118";
                builder = builder.addTracks(this,
                        R.array.Radio132118_track_files,
                        R.array.Radio132118_track_titles,
                        R.array.Radio132118_track_descriptions,
                        R.array.Radio132118_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, its broadcast will bring the list. Only the flags are
            // set on a fresh launch, and the spinner resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio132118_track_types,
                        R.array.Radio132118_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio132118_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies the theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the pending item dropped, so no lookup stays attached
        // to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles the cache service's records with this list in the background and redraws the list
     * when anything changed. activity must be set before execute, as every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132118 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;

            // With the audio service known, each cached row is also matched against playback.
            // Without it, only pin and download records are checked.
            if (playlist != null && activity.audioCacheService != null) {
                boolean deleteCacheFiles = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is the empty item;
                    // isSamePlaylist is false then, so no row is treated as playing.
                    AudioItem nowPlaying = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each row, so a cancel from onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlaying = audioItem.matches(nowPlaying);

                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // A pinned row keeps its flag only if caching is enabled and its
                                // file exists. A DOWNLOADED row gets the flag when its file
                                // exists, and otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    boolean hasCopy = deleteCacheFiles && activity.hasCachedFile(cacheItem.fileName);

                                    if (!hasCopy) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCopy = deleteCacheFiles && activity.hasCachedFile(cacheItem.fileName);

                                    if (hasCopy) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows start downloading when auto-download is on. Rows
                                // marked PLAYING or STREAMING that are not what plays now go to
                                // STOPPED.
                                if (autoDownloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isPlaying) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The row now playing is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (!isSamePlaylist || !isPlaying) {
                            } else {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Same pin and download rules as above. A row that needs no change
                                // is skipped with continue, so hasChanges stays untouched for it.
                                if (cacheItem.pinned) {
                                    boolean hasCopy = deleteCacheFiles && activity.hasCachedFile(cacheItem.fileName);

                                    if (hasCopy) {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean hasCopy = deleteCacheFiles && activity.hasCachedFile(cacheItem.fileName);

                                    if (hasCopy) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed for onPostExecute, which casts it back.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;

            // A cancelled task, unchanged records or a missing recycler view leave the list as it
            // is.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
