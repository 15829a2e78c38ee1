/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and mirrors that service's state through
 * a bound connection and local broadcasts. The playlist is built at once from resource arrays, or,
 * when it is expandable, Radio132124_PlaylistManager loads and expands it and hands it back
 * through a static slot plus a broadcast. onStart binds the service and registers the receivers,
 * and onStop undoes both, so service and view references are live only between those calls.
 * Context menu actions set ringtones after permission round trips, share text, drive the audio
 * cache and open a two-step track info dialog whose text survives recreation in the saved state
 * bundle.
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
 * Acts as the click listener for the play, pause and stop buttons, and as the item click and item
 * context-menu listener for the PlaylistAdapter that refreshAdapter creates with this activity.
 */
public class Radio132124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist on screen. When the service already holds a playlist that isSameAs this one,
     * this field is swapped for the service's object, so both sides share one current index and
     * playback state.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It can be null at any point before the
     * first bind completes, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    // For audio cache - download,delete,stream+cache,play-from-cache,etc.
    private AudioCacheService cacheService;
    /**
     * True between the cache connection's connect and disconnect callbacks. cacheService is the
     * value actually tested before each direct cache call.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being looked up. It is set before showDialog(3), cleared when the
     * lookup ends or is cancelled, and written to the saved bundle so a recreated activity can
     * start the lookup again.
     */
    AudioItem pendingTrackItem;
    private View infoView;
    /**
     * Compared against by isNewHtml. A live stream whose uri equals this value skips the network
     * lookup and shows empty Shoutcast data.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text of the track info dialog's sections. showTrackInfo fills them, onPrepareDialog shows
     * each non-empty one, and they round-trip through the saved bundle.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * True when the track list comes from Radio132124_PlaylistManager rather than straight from
     * resource arrays. It decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It asks for track 0 to
     * auto-play once a bound service and a playlist are both present.
     */
    private boolean autoPlayPending;

    private boolean retained;

    private int toolbarColor;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner request made before the options menu existed. onCreateOptionsMenu
     * starts the spinner when this is set, and it is kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
     * is reset to -1 as soon as it has been used once.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Ringtone kind 1, 2 or 3 for a pending permission request, or -1. It is also used as the
     * permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position for a pending ringtone request, or -1. onRequestPermissionsResult reads it
     * back once the user answers.
     */
    private int permissionRequestType = -1;

    /**
     * -1 means not yet fetched. onCreate fills it once from AppInfo.getAppNameResId, and it is
     * passed to AppInfo.getAppName for the share fallback text.
     */
    int defaultColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * applyToolbarColors overwrites this before any view uses it, and then tints the control icons
     * and texts with it.
     */
    private int currentColor = -536870913;

    /**
     * Derived in applyToolbarColors from currentColor, using the toolbar theme's tint when that
     * theme attribute resolves.
     */
    private int themeColor = -536870913;
    /**
     * True between onServiceConnected and disconnect or unbind. Together with bindRequested it
     * keeps bindService from being called twice and lets onStop unbind only once.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued, so a second bind is skipped before the connection callback
     * arrives. onStop unbinds if either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * The flags below gate context menu entries and their handlers. Ringtone, notification and
     * alarm are false here, so those entries are not added by onCreateItemContextMenu.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private LocalBroadcastManager broadcastManager;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string to decide whether a stopped state should blank the title.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Created with the activity, so its posted runnables run on the main thread. showTrackInfo and
     * the track info error paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time flashes
     * while playback is paused. blinkOn flips after every call, so the two states alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Links this screen to AudioService. The connect callback refreshes the controls, reconciles
     * the two playlists and consumes any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a serviceRef holding the service instance. The cast assumes
            // AudioService returns a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so controls reflect the service as soon as
            // the connection exists.
            updatePlaybackUi();

            // A service already paused on this playlist starts the blinker right away, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist but is told not to start on its
                // own.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When both hold the same playlist, the screen adopts the service's object and
                    // gives it to the adapter, so highlighted rows follow the service's current
                    // index and state.
                    boolean same = playlist.isSameAs(audioServicePlaylist);
                    if (same) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play runs here only if refreshAdapter has not used it already, because
                // refreshAdapter needs a bound service. An explicit track beats autoPlayPending.
                // Both are cleared so auto-play happens once. As in refreshAdapter, it plays only
                // when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Links this screen to AudioCacheService. The direct cache calls in the context menu handler
     * are used only while cacheService is non-null, and otherwise intents are sent instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is switched to first, then this screen's own
            // "Radio132124_cache.dat" is loaded on top if it exists. The order matters because
            // switchCache sets which cache the load applies to.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132124_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping playlistLoader on disconnect means no stale loader outlives the cache
            // service.
            playlistLoader = null;
        }
    };

    /**
     * Reads the service position once per second and shows it in the seek bar, when present, and
     * in the time text. A position of -1 means none and shows "0:00". It reposts itself only while
     * the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts the actionbar_indeterminate_progress layout into the refresh item as its action view.
     * Before the menu exists, refreshItem is null, so the request is only remembered in
     * refreshPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the action view and any deferred request, so the refresh icon returns even if it was
     * never shown.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Brings the title, elapsed time, ticker and play/pause buttons in line with the service. It
     * does nothing unless the service holds this playlist, so another screen's playback is not
     * shown here.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Update UI to avoid delay.
                if (trackTitleView == null) {
                    String nowplayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowplayingText);
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The ticker is removed before it is posted again, so repeated calls never
                        // leave two tickers each firing every second.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. For example, playing=true while the service plays
     * another screen's playlist still shows play, because thisPlaying also needs
     * isPlayingThisPlaylist.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean thisPlaying;
        thisPlaying = (playing && isPlayingThisPlaylist());

        // Buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null html that differs from lastBadHtml. For example, with lastBadHtml "u1",
     * "u2" gives true while "u1" and null give false.
     */
    private boolean isNewHtml(String html) {
        boolean result;
        result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Checks only which playlist the service holds, not whether it is playing. A paused or stopped
     * service on this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;

        result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio132124_activity_title);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead, and that is why callers reset state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another. Null or empty messages are ignored.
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
     * Remembers the ringtone kind and position, then asks the user to open the system
     * write-settings screen. Any answer other than OK, or a cancel, clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        permissionRequestCode = type;
        permissionRequestType = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                                // Request code 50 is the one onActivityResult matches to check
                                // again and resume the ringtone flow.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Second stage of setting a sound, run once settings may be written. It makes sure
     * WRITE_EXTERNAL_STORAGE is held, asking for it (with a rationale dialog if the platform
     * suggests one) before setRingtone runs. The kind and position are stored first because the
     * permission answer arrives in a separate callback.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; should an explanation be shown?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is permissionRequestCode, which holds
                                        // the kind 1 to 3 here, so onRequestPermissionsResult can
                                        // tell which sound type to set.
                                        ActivityCompat.requestPermissions(Radio132124.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Kinds 1, 2 and 3 map to ringtone, notification and alarm sounds. The same
                // mapping is used by onRequestPermissionsResult and the context menu groups 1 to
                // 3.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No callback follows a permission that is already held, so the pending request is
            // cleared here.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * An empty grantResults, as for an interrupted request, sets nothing. The pending fields are
     * cleared on every path, including the super branch, so an old position cannot be reused by a
     * later answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from permissionRequestType, stored when the request
                    // began, because the permission result carries only the code.
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * After the write-settings screen closes, a granted permission resumes the flow only if a kind
     * and a position are both still pending. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    // The whole permission flow runs again rather than setRingtone alone, since
                    // storage permission may still be missing.
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks run in order: external storage must be mounted, the index must be valid, the track
     * must not be a live stream, and a ringtone needs telephony. Only then does SetRingtoneService
     * get the item, the playlist folder and the RingtoneManager type. Each failed check shows a
     * long toast and stops.
     */
    private void setRingtone(int position, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range position gives null here and falls through to the could-not-get-item
            // toast.
            AudioItem selected = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only TYPE_RINGTONE needs a phone. Notification and alarm sounds pass on devices
                // without telephony.
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", selected);
                service.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(service);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhone() {

        boolean result;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        result = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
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

        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bottom control buttons and the shuffle and repeat indicators by view id. A null
     * view is ignored.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id;
        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so the index in the
                // extra refers to it. Without a playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent request = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                request.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                request.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                startService(request);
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
            // When the service holds this playlist, previous goes through the service. Otherwise
            // only the local cursor moves, nothing plays, and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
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
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE starting from the stored mode, and toasts the
            // new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a press while
            // ONE_TRACK is set moves to ALL_TRACKS with the repeating_all_songs toast. With no
            // playlist the cycle starts from OFF.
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

    /**
     * Applies the mode to the service and to this playlist, then stores its name under
     * "REPEAT_MODE". commit writes synchronously, so the value is on disk before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the view state in SharedPreferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Sets the mode on this playlist and separately on the service's playlist, which may be a
     * different object, then stores the name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // Save the view state in SharedPreferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * A stored value wins. Otherwise the mode comes from this playlist, then from the service, and
     * then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPrefs();
        String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored text is not one of the enum's
        // names.
        Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Named preference file for shuffle and repeat modes. It is separate from getPreferences, the
     * per-activity store that savePreferences and refreshAdapter use for list position and track
     * state.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index.
     * refreshAdapter scrolls back to that row.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty or not yet laid out list, is stored as row 0.
            if (visible == RecyclerView.NO_POSITION) {
                visible = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);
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
     * Inflates the controls, wires the buttons and restores saved state. It then picks how to get
     * the playlist: wait for a load already running, ask the manager to load, or build it right
     * away from resource arrays. Auto-play intent is captured here and used later by
     * refreshAdapter or onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132124_activity_title);

        // Bottom toolbar for music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub gets the radio_controls layout. Passing NO_ID to setInflatedId lets the
        // inflated root keep the id from its own layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsStub.inflate();
            // If inflation returns no view, the stub is hidden so no empty space remains.
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize lets RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Runs once per instance, since the field starts at -1.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Each key here must match the one written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way, and that forces a fresh playlist
            // load below.
            gettingTrackInfo = (pendingTrackItem != null);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = (savedInstanceState.getBoolean("NeedRefreshAction"));
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play extras are honoured only on a fresh start, so rotation or recreation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification means playback is already under way, so no default auto-play
        // is queued.
        autoPlayPending = (savedInstanceState == null && !fromNotification);


        // A load already running is not restarted. Its result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast once onStart registers the receiver.
        if (Radio132124_PlaylistManager.isLoading(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132124_track_types, R.array.Radio132124_track_files);
                needRefresh = playlistExpandable; // Set value but don't show expand button yet.
            }

            // An expansion already in progress shows the refresh spinner, deferred until the menu
            // exists if needed.
            if (Radio132124_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132124_track_types, R.array.Radio132124_track_files);
            if (playlistExpandable) {
                // Set value but don't show expand button yet.
                needRefresh = true;

                // A maxAge of 0 forces a reload, so a pending or open track info dialog has a
                // playlist to refer to. Otherwise 86400000 ms, 24 hours, reloads only a file older
                // than a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0L); // Force load of the file.
                } else {
                    loadPlaylist(86400000L); // Only load if file is stale.
                }
            } else {
                // Don't need background processing to get playlist
                // so set it up right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Fixed playlists are built from the four parallel resource arrays (files, titles,
                // descriptions, types), with the saved shuffle mode and repeat off. The id is the
                // class name, which the expandable path also uses.
                builder.folder = "Radio132124/radio_playlist_516165_504518_132124";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio132124_track_files,
                        R.array.Radio132124_track_titles,
                        R.array.Radio132124_track_descriptions,
                        R.array.Radio132124_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // With the playlist in hand the adapter can be set up now, without waiting for a
                // broadcast.
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Stored so the rotation at creation can be compared later.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means: take colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load "Radio132124_playlist.json" if it is no older than maxAge. The
     * reply comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132124.PlaylistManager.action.LOAD", null, this, Radio132124_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132124_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the current playlist. It
     * then scrolls to the saved row and, if the service is already bound, consumes any pending
     * auto-play.
     */
    private void refreshAdapter() {

        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio132124));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is applied even when the playlist is new, and RecyclerView ignores
        // positions it cannot reach yet.
        int listIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service nothing is consumed here, and onServiceConnected does the same
        // auto-play check later. For example, autoPlayTrack 2 with a stopped service plays track 2
        // and clears both flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays and save it afterwards.
     * The folder, modes and id travel in an empty template playlist placed in the manager's static
     * slot before the request, while the array ids go as extras. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        Intent requestIntent = new Intent("com.fenvetor.virginia.Radio132124.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio132124_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132124/radio_playlist_516165_504518_132124";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist templatePlaylist = builder.build();
        Radio132124_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132124_track_files);
        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132124_track_titles);
        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132124_track_descriptions);
        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132124_track_types);
        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132124_playlist.json");
        requestIntent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(requestIntent);

        startRefreshAnimation();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Negative indexes, as for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the track index, which onContextItemSelected decodes. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item. Otherwise only a generic header
            // is set.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id selects the action and the item id is the track index, as written by
     * onCreateItemContextMenu. Unknown groups go to super. Handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to super.
        if (itemId == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        boolean played = false;
        int type = item.getGroupId();
        switch (type) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that id reads pendingTrackItem to choose and start the lookup task.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // First the write-settings grant is checked. Only then does
                    // setRingtoneWithPermission deal with storage permission, so a sound may need
                    // two separate user approvals.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listening = buildListeningText(selectedItem);
                            // A track with neither title nor uri gives empty text, and the share
                            // then falls back to the app's name.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listening);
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

            case 11: // Play from cache, downloading first if needed.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent from matching and replacing each other.
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent request = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                                null, this, AudioService.class);
                        request.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", itemId);
                        request.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            // The playlist id, the manager's action prefix and a PendingIntent to
                            // reload the playlist go with the play request. Whoever fires it later
                            // can then rebuild the playlist if this screen is gone.
                            request.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        request.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX", Radio132124_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            request.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio132124_PlaylistManager.buildLoadIntent(this, "Radio132124_playlist.json");
                        request.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // The play request is wrapped so the cache service can fire it after the
                        // download finishes. A null PendingIntent shows the cannot-start-audio
                        // toast instead.
                        PendingIntent playIntent = PendingIntent.getService(this, nextRequestCode, request, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // Download if needed before play.
                                cacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                            } else {
                                // Without a bound cache service the same download-then-play
                                // request is sent as a DOWNLOAD intent, with AUTOPLAY true and the
                                // play PendingIntent attached.
                                intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true); // Play immediately!
                                intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download to cache.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be cached. A bound service starts the
                    // download directly, and otherwise a DOWNLOAD intent with AUTOPLAY false does
                    // it.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the chosen track and count as a play for the analytics calls at the
            // end.
            case 14:
            case 15:
                playTrack(itemId);
                played = true;
                break;

            case 16: // Pause
                // Pause acts only on the service's current track of this playlist. Other rows are
                // ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Reset the track, stopping it first if it is the current one.
                if (audioService != null && playlist != null) {
                    // processed records whether anything changed, so the list is redrawn only
                    // then. Resetting the current track also resets the service, while any other
                    // track only has its stored cache progress set to 0.
                    boolean processed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Remove from cache.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent with the uri is sent.
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            // Use intent for case when service is not bound.
                            intent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.virginia.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only groups that start playback trigger the analytics lookups.
        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Called with a lookup result. It clears the lookup state at once, then on the handler's main
     * thread closes the progress dialog, fills the info fields and opens dialog 2.
     * ShoutcastInfo.empty() means no stream data.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);

                    String shoutcastText;
                    // The empty marker is compared by identity, so only the ShoutcastInfo.empty()
                    // instance itself counts as no data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A known song is appended after a blank line. For example, item title
                        // "Radio X" and song "Tune" give "Radio X", two line separators, then
                        // "Tune".
                        infoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + eol + eol + shoutcastInfo.getSongTitle() : item.title;
                        shoutcastText = Radio132124.this.getString(
                                shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                Radio132124.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol +
                                Radio132124.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                                Radio132124.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                                Radio132124.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        infoTitle = item.title;
                        shoutcastText = "";
                    }

                    infoShoutcast  = shoutcastText;
                    // Artist, album and year are cleared, so sections from an earlier track do not
                    // appear for this one.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new dialog starts at the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info helpers' hooks: clearLoading ends the lookup, bindInfoFields starts the
     * dialog at the top and refreshDialogState has nothing to do, since onPrepareDialog fills the
     * views.
     */
    void clearLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void bindInfoFields() {
        infoScrollY = 0;
    }

    void refreshDialogState() {
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // In the shown callers playlist already refers to newPlaylist, so this asks
                // whether the service's copy differs from the new one. When they are equal, the
                // index search is skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist (not isSameAs) is left untouched: no
                    // state copy and no switch.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item still matches what is playing.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri, and -1 results when nothing plays or nothing matches.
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
                    // An index that is not found leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so list rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached only when the service had no playlist or one that isSameAs the new one. The
            // early return above skips the handover for a different playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text from an item. The title comes first, then album, artist and the year field
     * in parentheses, comma-separated and skipping empty ones, then the uri if it can be shared.
     * For example, title "Song", album "A", artist "B" and an empty year give "Song (A, B)". With
     * no title the uri alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if (item == null) {
            result = "";
        } else {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            title += shoutcast;
                        }
                    }
                    title += ")";
                }
                // The uri is added only when hasShareableUri allows it, with a space before it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }
        // A non-empty result goes through listening_to; an empty one is returned as is.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Binds the audio service once and registers three local receivers: playback, ringtone and
     * playlist manager. It then refreshes the controls from whatever service is already known.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The preferred player type is read on every start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 3 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if needed.
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already present. onStop unregisters it and
        // sets it to null, so a start-stop pair never registers twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // These are local broadcasts, so only senders inside this app reach the receivers.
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
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Expandable playlists are checked when the screen returns. A manager status of EXPANDED runs
     * the expansion again, and SAVED reloads the file if it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132124_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * List position and track state are written on every pause, so refreshAdapter can restore them
     * after the process or activity is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        retained = false;
    }

    /**
     * Saves the playlist, cancels background work, unbinds the service and unregisters every
     * receiver. Anything the service sends while stopped is not seen here, and onStart and
     * updatePlaybackUi catch up afterwards.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Radio132124_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel cache task if running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, and clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        // The time is forced visible, so it does not stay hidden if the blinker stopped mid-cycle.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTicker);
        }

        // Dropped view references are looked up again on next use, and a null trackTitleView makes
        // updatePlaybackUi fetch the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist goes to the manager through its static slot, set before the SAVE request, and
     * only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132124.PlaylistManager.action.SAVE", null, this, Radio132124_PlaylistManager.class);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132124_playlist.json");
        Radio132124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate lookup progress. Other ids go to
     * super. Content is filled in onPrepareDialog, not here, because the framework can reuse a
     * created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {
            case 2: { // Track info
                // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                Radio132124.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio132124.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // Getting track info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog.
                // With no task running it only closes.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dlg;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills dialog 2 from the info fields, or for dialog 3 starts the lookup that suits
     * pendingTrackItem's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                TextView tv;

                tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String trackTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                    tv.setText(trackTitle);
                }

                View lineView;
                View headingView;

                // Each optional section has a heading, a divider line and a text view, and all
                // three are shown only when the text is non-empty. Artist, album, year, Shoutcast
                // and description follow this pattern.
                headingView = infoView.findViewById(R.id.artist_heading);
                lineView = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable, after the description
                        // has been laid out, because scrolling before layout would have no height
                        // to move through.
                        final ScrollView infoScrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (infoScrollView != null) {
                            infoScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoScrollView.scrollTo(0, Radio132124.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // pendingTrackItem was set by the context menu or restored from the saved bundle.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri differs from lastBadHtml starts a
                        // StreamInfoTask. Otherwise track info opens at once with empty Shoutcast
                        // data.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.DownloadListener completionHandler = new Radio132124ResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(completionHandler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Static track may be an asset or not, so get its info in a task.
                        pendingTrackItem = item;
                        TrackInfoCallback completionHandler = new Radio132124TrackInfoCallback(this, item);
                        // Asset tracks are opened from the APK as a file descriptor. Other tracks
                        // are looked up by uri in a RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completionHandler);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // The asset path is the folder plus the track's uri. For example,
                                // folder "Radio132124/radio_playlist_516165_504518_132124" and uri
                                // "a.mp3" give that folder, a slash, then "a.mp3". An empty folder
                                // leaves the uri alone.
                                String folder = playlist != null ? playlist.folder
                                        : "Radio132124/radio_playlist_516165_504518_132124";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted for this item.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Error handling.
                                if (handler != null) {
                                    handler.post(new Radio132124TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(completionHandler);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Error handling.
                    if (handler != null) {
                        // With no pending item there is nothing to look up, so the progress
                        // dialog is removed and a toast says so.
                        handler.post(new Radio132124ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Resolves the control colour and applies it to the play, pause and stop icons and to the
     * title and time text. An actionColor of -1 means the toolbar theme's text colour. Any other
     * value is used as is.
     */
    private void applyToolbarColors(int actionColor) {

        if (actionColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and currentColor keeps its
            // previous value.
            if (themeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            currentColor = actionColor;
        }
        // themeColor defaults to currentColor and is replaced by the theme's tint of it when the
        // theme resolves.
        themeColor = currentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        ImageView currentView = (ImageView) findViewById(R.id.play);
        if (currentView != null) {
            currentView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (ImageView) findViewById(R.id.pause);
        if (currentView != null) {
            currentView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }

        currentView = (ImageView) findViewById(R.id.stop);
        if (currentView != null) {
            currentView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark) {

        // A vibrant value of -1 means the swatch has none, and then the controls' background is
        // left unchanged. vibrantDark always goes on to applyToolbarColors, where -1 falls back to
        // the theme.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantDark);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current, hands this playlist to the service and sends a play request for
     * that index. The local index is set even without a service, so the list still shows the
     * choice. If the service is not bound yet, the play request intent also serves as the bind
     * intent.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is taken from the adapter, so no adapter, or an index it cannot supply, sends
        // nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent request = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            request.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", index);
            startService(request);

            // Clearing the view makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(request, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Inflates the radio options menu, keeps or drops share and refresh by their flags, then lets
     * the base class add its own items without replacing the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while refresh is offered, and a spinner request made before the
        // menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        if (result) {
            result = super.onCreateOptionsMenu(inflater, menu, false);
        }
        return result;
    }

    /**
     * Handles the shuffle, repeat, share, refresh, go-to-current and stop items. Items not marked
     * as processed go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items take effect only with a playlist. Otherwise they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.share: {
                processed = true;
                String listening = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the current item's uri when shareable. Without a service
                // track, the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app.
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listening);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                processed = true;
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                break;
        }

        if (processed) {
            result = true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the track info state and the refresh and title flags. The keys must match those read
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise no scroll
        // key is written and onCreate reads the default 0.
        if (showingTrackInfo && infoView != null) {
            final View infoScrollView = infoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                infoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // retained marks that the activity is being kept for a configuration change. onPause
        // clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Broadcast receivers
    // ===================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String actionString = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);

                String trackTitle = "";

                // The STATE extra must name a PlaybackState constant. valueOf throws for other
                // text and for null.
                switch (AudioService.PlaybackState.valueOf(actionString)) {
                    // Preparing shows the new title, the pause button and a zeroed position at
                    // once, before any position updates arrive.
                    case Preparing:
                        // Set this here to avoid delay in updating UI in updatePlaybackUi()
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing stops the blink and restarts the ticker through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blink, so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped zeroes the seek bar and time, stops the blink and blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row status icons follow playback.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, so a stopped player shows no old
                // title.
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        str = "";
                    }
                }
                setTrackTitle(str);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area. A null message leaves the title as
                // it was.
                String message = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles Radio132124_PlaylistManager results. LOADED and EXPANDED install the new playlist
     * from the manager's static slot, NOT_LOADED starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or holds one that isSameAs the old one, and in that case the service is
                // handed the new object below.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||  audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist has repeat reset to OFF and takes the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's playlist is reconciled before the adapter refresh, so the rows
                    // show the reconciled current index.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The loaded playlist is saved again after installation.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist starts the blinker, as the Paused
                    // broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.virginia.Radio132124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");

                // Perform action based on the error.
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Radio132124 activity;

        @Override
        protected Boolean doInBackground(Void... info) {

            boolean result = false;
            // Work needs both a playlist and a bound cache service. Otherwise the result stays
            // false.
            if (activity.playlist != null && activity.cacheService != null) {

                // With file caching off, no cached file counts as existing, so pinned entries lose
                // their flag and downloaded ones go back to NONE.
                boolean cacheFilesEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as the selection,
                    // so no track in this list matches it.
                    AudioItem selectedItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked once per track, so a cancelled task stops
                        // between tracks.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean selectedTrack = item.matches(selectedItem);
                            if (activity.cacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A pinned entry whose file is gone has its flag cleared. A pinned
                                // entry with its file present is left alone.
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;
                                    if (cacheFilesEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cachedFileExists = f.exists();
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is flagged when its file exists
                                    // and reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (cacheFilesEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            cachedFileExists = f.exists();
                                        }
                                        if (cachedFileExists) {
                                            activity.cacheService.setFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track can be downloaded and is not live.
                                if (cacheQueueEnabled && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !selectedTrack)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // this playlist's current track is set to STOPPED.
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or to PAUSED while it is
                            // paused.
                            if (isPlayingThisPlaylist && selectedTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only bring cached file flags up to date.
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run, since there is no playback to
                    // compare against.
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = false;
                                    if (cacheFilesEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(cachePath);
                                        cachedFileExists = f.exists();
                                    }
                                    if (!cachedFileExists) {
                                        activity.cacheService.setFlag(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = false;
                                        if (cacheFilesEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                            File f = new File(cachePath);
                                            cachedFileExists = f.exists();
                                        }
                                        if (cachedFileExists) {
                                            activity.cacheService.setFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A changed result redraws the list so rows show the new cache states. A cancelled task
         * leaves the list alone.
         */
        @Override
        protected void onPostExecute(Boolean changed) {

            if (!isCancelled()) {
                if (changed && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }


}
