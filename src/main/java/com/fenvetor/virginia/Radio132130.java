/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while the service reports back through local broadcasts to
 * AudioServiceReceiver. The playlist is either built straight from resource arrays or loaded and
 * expanded by the Radio132130_PlaylistManager service. That service answers through
 * PlaylistManagerReceiver and hands lists over through its static current-playlist slot. onStart
 * binds the service and registers the three receivers, and onStop undoes both, so every UI update
 * from the service arrives between those two calls. Context menu actions set a track as a system
 * sound after the write-settings and storage permission steps, share a track, manage cached
 * downloads, or fetch track info through progress dialog 3 and result dialog 2.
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
 * The activity is its own click listener for the control buttons, its own row-click listener, and
 * its own context-menu builder for the PlaylistAdapter. Every handler reads and writes the shared
 * playlist and audioService fields, so the order in which binding and loading finish decides which
 * object each handler sees.
 */
public class Radio132130 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener {
    /**
     * -1 means unset. onCreate replaces it with the value from AppInfo.getAppNameResId, and the
     * share paths pass it to AppInfo.getAppName when no track text is available.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * 1 means ringtone, 2 notification, 3 alarm and -1 nothing pending. The same number doubles as
     * the runtime-permission request code, so onRequestPermissionsResult can tell which sound type
     * was asked for. Together with pendingPermissionTrack it carries one request across the
     * rationale dialog, the system settings screen or the permission prompt, and every exit path
     * resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;


    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop. A
     * non-null value is the only record that the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable consults
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledByDefault = true;
    private PlayerType streamSource = PlayerType.STREAM;

    /**
     * isNewUrl compares a live-stream URI with this value. When they match, onPrepareDialog shows
     * empty stream info instead of starting a fetch. The value is saved and restored with the
     * instance state.
     */
    volatile String lastFailedUrl;


    /**
     * Created on first use by showToast and then reused, so each new shuffle or repeat message
     * goes through the same Toast object.
     */
    private Toast toast = null;
    /**
     * Color for the control icons and the title and time text. applyToolbarColor overwrites it
     * with the swatch color or the toolbar theme's text color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound turns true in audioConnection.onServiceConnected. serviceBinding marks a
     * bindService call that has been made. onStart checks both so it never binds twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private LocalBroadcastManager broadcastManager;
    private boolean serviceBinding = false;
    /**
     * Filled only by cacheConnection when that binding connects. The download and delete menu
     * actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start off, and share starts
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blinker tick so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created on the thread that builds the activity. Track-info results are posted through it so
     * that dialog work runs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent's AutoPlayTrack extra on a fresh start, or -1.
     * refreshAdapter or audioConnection, whichever first has both a playlist and a bound service,
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification. It asks for track 0 to start
     * once the list and the service are both ready, under the same stopped-or-paused rule as
     * autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept through a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Radio132130.CacheSyncTask cacheTask;
    /**
     * When true, onCreateOptionsMenu keeps the refresh menu item. It is saved across restarts.
     */
    private boolean needRefresh;
    /**
     * Records a refresh spinner that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheRequest;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track-info dialog. showTrackInfoDelayed fills them and
     * onPrepareDialog displays them. They are saved in onSaveInstanceState, so the dialog can be
     * rebuilt with the same text and scroll position after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The running info fetch, if any. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfoDelayed clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info was asked for from the context menu. onPrepareDialog for dialog 3 reads it
     * to pick the fetch, and a non-null value restored in onCreate forces a fresh playlist load.
     */
    AudioItem pendingTrack;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names come from a resource array, so the parent chain can change without code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns a RingtoneManager type into its localized name for the failure toasts in setAsSound.
     * Any type other than alarm, ringtone or notification throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }


    /**
     * From API 23 the WRITE_SETTINGS grant is a special per-app switch that
     * Settings.System.canWrite reports. Below API 23 the code treats it as granted and returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step for devices that lack the write-settings grant. It stores the request, then asks
     * through a dialog. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes the request from the stored fields. Cancel, back or any other
     * button drops the stored request.
     */
    private void requestWriteSettingsThenSet(int pendingType, int trackIndex) {
        pendingPermissionType = pendingType;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.virginia"));
                        // 50 is the request code onActivityResult matches to resume the pending
                        // sound request.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without a phone radio. A missing manager counts as having phone service. A false
     * result hides the ringtone menu entry and blocks the ringtone type in setAsSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored. One Toast with empty text is made on first use, then its
     * text is replaced and shown again for each later message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 means no explicit color. The text color of the theme named by the toolbar_theme
     * attribute is used instead, and iconColor stays unchanged if that attribute resolves to 0.
     * toolbarTextColor is then derived from iconColor through the same theme. The result is
     * applied to the play, pause and stop icons and to the title and time text. Any view missing
     * from the inflated controls is skipped.
     */
    private void applyToolbarColor(int color) {
        boolean hasCustomColor = (color != -1);

        if (hasCustomColor) {
            iconColor = color;
        } else {

            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        }

        // toolbarTextColor starts equal to iconColor and is replaced only when the toolbar theme
        // resolves.
        toolbarTextColor = iconColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps the icon's shape and alpha but paints every visible pixel in iconColor.
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of -1 means none, so the control bar keeps its background. The text color is
     * always forwarded, and a -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryTextColor);
    }



    /**
     * Second step of setting a sound, reached once write-settings is granted. If storage
     * permission is missing, it shows the rationale dialog first when Android asks for one, then
     * requests the permission with pendingType as the request code, and onRequestPermissionsResult
     * completes the request. If the permission is already held, it sets the sound at once and
     * clears the pending fields. For example, type 2 and track 5 with the permission held call
     * setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionThenSet(int pendingType, int trackIndex) {
        pendingPermissionType = pendingType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                {
                    String message = getString(R.string.file_save_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio132130.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                                }
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    };

                    showPermissionDialog(message, listener, cancelListener);
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }

            // The pending fields stay set on purpose. onRequestPermissionsResult or the dialog's
            // cancel path clears them.
            return;
        }

        // Types outside 1 to 3 fall through without action but still clear the pending fields
        // below.
        switch (pendingType) {
            case 1: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } break;

            case 2: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } break;

            case 3: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            } break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A separate
     * cancel listener covers back and outside taps, which do not go through the buttons.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Puts the current playlist into the manager's static slot before starting the SAVE action,
     * because the intent carries only the file name and the service picks up the list from that
     * slot. Reversing the two steps could save whatever list the slot held before.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.fenvetor.virginia.Radio132130.PlaylistManager.action.SAVE",
                null, this,
                Radio132130_PlaylistManager.class);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132130_playlist.json");
        Radio132130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * yields an item, the item is not a live stream, and, for type 1
     * (RingtoneManager.TYPE_RINGTONE), that the device has phone service. Each failed check shows
     * its own long toast and stops. When all pass, the item, the playlist's asset folder and the
     * type go to SetRingtoneService, whose outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.virginia.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, with maxAgeMillis passed as the
     * maximum age. The answer arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED, which
     * adopts the list, or PLAYLIST_NOT_LOADED, which falls back to expanding from resources.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132130.PlaylistManager.action.LOAD",
                null, this,
                Radio132130_PlaylistManager.class);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132130_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The text goes into statusText before the view lookup, so it survives into
     * onSaveInstanceState even if the view does not exist yet. The view is looked up once and
     * cached until onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Caches the elapsed-time view on first use. progressUpdater and the blinker use the same
     * cached view.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as this screen's, by
     * Playlist.isSameAs. The broadcast receiver and the UI refresh use it so that playback started
     * from another screen does not drive these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Pause shows and play hides only when playback is running on this screen's playlist. In every
     * other case play shows, even if the service is playing a different list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMyTrackLoaded = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if ( isMyTrackLoaded ) {

                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if ( isMyTrackLoaded ) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All three conditions must hold: the cache service is bound, the name is non-empty, and a
     * file exists at the path the service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Paused playback makes the elapsed time blink. The blinker's runnable toggles the time view's
     * visibility.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the time view is forced visible so it cannot stay hidden on an off phase.
     * Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on first use, then sets progress to 0 and the time to 0:00. The
     * Stopped broadcast calls it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Carries the service's current track over into a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new list, nothing happens. When the service has no playlist,
        // the new one is handed over directly without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the list this screen showed before the reload, the
                // index search is skipped and only the playback state is copied over below.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays a different list, so it keeps that list and the new
                        // one is not pushed into it.
                        return;
                    }
                    int destTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, if the service's index is 4 but row 4 now
                    // holds a different track, the current track's row in the reloaded list is
                    // used. No current item gives -1, which leaves the new list's index as it was.
                    if (destTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(destTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            destTrack = newPlaylist.indexOf(serviceItem);
                            if (destTrack == -1) {
                                destTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            destTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(destTrack)) {
                        newPlaylist.setCurrentIndex(destTrack);
                    }
                }
                // The reloaded list takes the service's live state, so rows drawn from it show the
                // right play, pause or stop marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Sets the same player type this activity passes in every PLAY intent.
            audioService.playerType = 3;
        }
    }

    /**
     * The group id encodes the action and the item id carries the tapped row, and
     * onContextItemSelected decodes both. The track-info entry (group 6) needs a real item. The
     * ringtone entry also needs phone service, and each other entry needs its allow flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int tappedIndex) {
        if (playlist == null || !playlist.isValidIndex(tappedIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(tappedIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, tappedIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasPhoneService()) {
                menu.add(1, tappedIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, tappedIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, tappedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, tappedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id means no row was attached and goes straight to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm groups follow the same path: write-settings
                // is checked first, then storage permission, and the group number becomes the
                // pending type. When the allow flag is off, the break still reaches the final
                // return true.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                        return true;
                    }
                } break;

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                        return true;
                    }
                } break;

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                        return true;
                    }
                } break;

                // Share sends text/plain through the system chooser. When the track yields no
                // text, the app name wrapped in listening_to is sent instead. A missing playlist
                // or item shows a toast and sends nothing.
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem songItem = playlist.getItem(trackIndex);
                            if (songItem != null) {
                                String shareMsg = buildNowPlayingText(songItem);
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                } break;

                // Download and then play. A PendingIntent for AudioService PLAY carries the row,
                // the player type, the playlist id, the manager's action prefix, the title and a
                // second PendingIntent that reloads the playlist file. The cache service fires it
                // when the download finishes. Each PendingIntent gets its own RequestCodes.next()
                // code, so one does not overwrite another.
                case 11: {
                    if (playlist == null) break;

                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem == null) break;
                    // Non-downloadable items and live streams are skipped through break and count
                    // as handled.
                    if (!songItem.isDownloadable() || songItem.type.isLiveStream()) break;

                    final int requestCode = RequestCodes.next();
                    final Playlist parentList = playlist;
                    String title = songItem.title;

                    Intent autoPlayIntent = new Intent("com.fenvetor.virginia.audio.action.PLAY",
                            null, this,
                            AudioService.class);
                    autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);
                    autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
                    if (parentList != null) {
                        autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_ID", parentList.id);
                    }
                    autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio132130_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.fenvetor.virginia.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio132130_PlaylistManager.createLoadTask(this, "Radio132130_playlist.json");
                    autoPlayIntent.putExtra("com.fenvetor.virginia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (autoPlayPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the same request goes
                    // out as a DOWNLOAD intent with the AUTOPLAY extras, which also starts that
                    // service.
                    AudioCacheService service = cacheService;
                    if (service != null) {
                        service.downloadFile(songItem.uri, false, true, autoPlayPendingIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", songItem.uri);
                        cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY_INTENT",
                                autoPlayPendingIntent);
                        startService(cacheIntent);
                    }

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Download only, with no autoplay. Like the autoplay case, it uses the bound
                // service when it can and otherwise falls back to an intent.
                case 12: {

                    if (playlist == null) break;

                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem == null) break;
                    if (!songItem.isDownloadable() || songItem.type.isLiveStream()) break;

                    AudioCacheService service = cacheService;
                    if (service != null) {
                        service.startDownload(songItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        cacheIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", songItem.uri);
                        cacheIntent.putExtra("com.fenvetor.virginia.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }

                } break;

                // Cancelling needs the bound cache service. Without it the action does nothing,
                // because no intent fallback exists here.
                case 13: {
                    if (playlist == null) break;

                    AudioCacheService service = cacheService;
                    if (service != null) {
                        AudioItem songItem = playlist.getItem(trackIndex);
                        if (songItem == null) break;

                        service.cancelDownload(songItem.uri);
                    }

                } break;

                // Both groups play the row, which also binds the audio service if needed.
                case 14:
                case 15: {

                    playTrackAt(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and stop act only when the row is the current track of the list the
                // service is playing. Otherwise the menu item does nothing but still counts as
                // handled.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioService service = audioService;
                        Intent intent = new Intent(service.getPauseAction(), null,
                                Radio132130.this, service.getClass());

                        startService(intent);
                    }
                } break;

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioService service = audioService;
                        Intent intent = new Intent(service.getStopAction(), null,
                                Radio132130.this, service.getClass());

                        startService(intent);
                    }
                } break;

                // Resets a track's saved position to 0. If the row is the service's current track,
                // the service is reset as well. If the cache service is bound, its stored progress
                // for the URI is zeroed. The list redraws only when something changed, and
                // recyclerView must be non-null here.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean requiredRefresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            requiredRefresh = true;
                        } else {
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.setProgress2(playlist.getUri(trackIndex), 0);
                                requiredRefresh = true;
                            }
                        }

                        if (requiredRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return (true);
                            }
                        }
                    }
                } break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case 19: {
                    if (playlist == null) break;
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem == null) break;


                    AudioCacheService service = cacheService;
                    if (service != null) {
                        service.deleteCached(songItem.uri);
                    } else {
                        Intent delIntent = new Intent("com.fenvetor.virginia.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        delIntent.putExtra("com.fenvetor.virginia.extra.FROM_URI", songItem.uri);
                        startService(delIntent);
                    }

                } break;

                // Remembers the track and opens progress dialog 3. Its onPrepareDialog starts the
                // fetch that matches the track type and later swaps in dialog 2.
                case 6: {
                    if (playlist == null) break;

                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem == null) break;

                    songItem.type.isLiveStream();

                    pendingTrack = songItem;

                    showDialog(3);
                    return true;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every group that reaches a break ends here as handled, including the ones skipped
            // for missing data.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", skipping empty parts, then adds the URI if it is
     * shareable. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a
     * title only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasA = (item.artist != null && item.artist.length() > 0);
                boolean hasB = (item.album != null && item.album.length() > 0);
                boolean hasC = (item.year != null && item.year.length() > 0);
                nowPlayingText = item.title;

                if (hasA || hasB || hasC) {
                    nowPlayingText += " (";

                    if (hasA) {
                        nowPlayingText += item.artist;
                        if (hasB) {
                            nowPlayingText += ", " + item.album;
                        }
                        if (hasC) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasB) {
                        nowPlayingText += item.album;
                        if (hasC) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (hasC) {
                        nowPlayingText += item.year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int tappedIndex) {
        if (tappedIndex < 0) return;


        playTrackAt(tappedIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands this screen's playlist to the service before sending PLAY, so the service
     * switches to this list even if it was playing another. Prev and next go through the service
     * only when it plays this list. Otherwise they just move the local cursor and redraw. The
     * shuffle indicator toggles between the two modes. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each step with its own toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPlayAction(), null,
                            Radio132130.this, service.getClass());

                    // With no playlist, index 0 is sent and a null playlist was handed to the
                    // service just above.
                    int requestedTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", requestedTrack);
                    intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPauseAction(), null,
                            Radio132130.this, service.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getStopAction(), null,
                            Radio132130.this, service.getClass());

                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPreviousAction(), null,
                            Radio132130.this, service.getClass());

                    startService(intent);
                } else  if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getNextAction(), null,
                            Radio132130.this, service.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns.
     * Shuffle and repeat modes live here, while scroll position and playback state go to the
     * per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.virginia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playback state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns. Nothing happens before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }


            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * A stored preference wins. Without one, the mode comes from the playlist, then from the
     * service, then defaults to SEQUENTIAL. A stored name that is no longer an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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
     * Applies the mode to both this screen's list and the service's list, which may be two objects
     * or one shared object, then persists it. A null or empty toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        AudioService service = audioService;
        Playlist svcPlaylist = (service != null) ? service.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter, while the local list gets a plain field write.
     * The mode is persisted under REPEAT_MODE.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Items marked consumed return true. Every other item, including the two shuffle entries,
     * which leave consumed false, is also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Saves the scroll position before asking the manager to rebuild the list, so
            // refreshAdapter can scroll back when the expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
            } break;

            // The service's now-playing text is preferred, unless it equals the no_track
            // placeholder, with the track URI appended when it is shareable. With no service
            // track, the playlist's current item is used through buildNowPlayingText. If both give
            // nothing, the app name is shared.
            case R.id.share: {
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += currentItem.uri;
                    }

                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackName = buildNowPlayingText(currentItem);
                    }
                }

                if (trackName.length() == 0) {
                    trackName = AppInfo.getAppName(this, accentColor);
                    trackName = getString(R.string.listening_to, trackName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);

                startActivity(shareIntent);

                consumed = true;
            } break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            // Stop is handled even with no bound service, and in that case nothing is sent.
            case R.id.stop: {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                            Radio132130.this, service.getClass());

                    startService(intent);
                }
                consumed = true;
            } break;

            default: {
                break;
            }
        }

        if (consumed) {
            return (true);
        } else if (super.onOptionsItemSelected(item)) {
            return (true);
        }

        return (false);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.virginia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps in the current playlist, then
     * scrolls to the saved row. With a list and a bound service, a pending auto-play is honored
     * only if the service is stopped, or paused on another list. An explicit track goes before
     * track 0. Without a bound service, the flags stay set for audioConnection to consume.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        final RecyclerView recyclerView = this.recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio132130);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // For example, the service paused on this same list leaves it paused, while the
                // service paused on another screen's list switches to this one.
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && newPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No auto-play was requested, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, so nothing plays before
     * the adapter exists or when the row is empty. The service gets this list and a PLAY intent
     * for the row. trackTitleView is nulled because refreshPlaybackUi writes the now-playing title
     * only when that view is unset. Without a binding, the same intent also binds the service, and
     * the connection callback refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        // recyclerView is assigned in onCreate before any caller can reach this method.
        final RecyclerView recyclerView = this.recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            AudioService service = audioService;
            Intent intent = new Intent(service.getPlayAction(), null,
                    Radio132130.this, service.getClass());

            intent.putExtra("com.fenvetor.virginia.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On connect it takes the service from the binder, switches it to the audio_cache.dat cache,
     * and then asks it to load this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio132130_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Reconciles cache entries with the playlist and the playback state on a background thread.
     * The activity field must be set before execute. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list only in that case and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132130 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so this unboxing cannot see null.
            boolean didAnyUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (didAnyUpdate) {
                    final RecyclerView recyclerView = activity.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist pl = activity.playlist;

            boolean didAnyUpdate = false;

            // Works only with both a playlist and a bound cache service. With a bound audio
            // service every rule runs, and without one only the pin and download checks run.
            if (pl != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only a service playing this same list marks a row as current. Otherwise a
                    // placeholder item is matched against every row.
                    final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i=0; i<count; ++i) {
                        // Checked on each row so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = (item.matches(currentItem));

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry loses its pin when caching is disabled or its
                                // file is gone. A DOWNLOADED entry is pinned when its file is
                                // present and caching is on, and otherwise reset to NONE. For
                                // example, a downloaded file deleted outside the app turns its
                                // entry back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);

                                        didAnyUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    didAnyUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only with auto-download
                                // enabled, and never for live streams. Entries still marked
                                // PLAYING or STREAMING that are not the current track of the
                                // playing list become STOPPED.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                    didAnyUpdate = true;
                                }
                            }

                            // The current row's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (currentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didAnyUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didAnyUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i=0; i<count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (activity.cacheService.isInCache(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(cacheUri, false);

                                        didAnyUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(cacheUri, true);
                                    } else {
                                        activity.cacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }

                                    didAnyUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }


            return (Boolean.valueOf(didAnyUpdate));
        }
    }

    /**
     * The order matters: controls are inflated before their buttons are looked up, and the
     * recycler and layout manager exist before any refreshAdapter call. Saved state is restored
     * before the playlist load so track-info state can force a fresh read. Then the playlist comes
     * from one of three paths: a file load for expandable lists, a direct build from resource
     * arrays, or, if the manager is already expanding, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132130_activity_title);
        {
            ViewStub controlBarStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlBarStub != null) {
                controlBarStub.setLayoutResource(R.layout.radio_controls);
                // -1 is View.NO_ID, so the inflated controls keep the id from their own layout
                // instead of taking a new one.
                controlBarStub.setInflatedId(-1);
                // If inflation gives no view, the stub is hidden and every later lookup of the
                // control buttons finds nothing and skips.
                if (controlBarStub.inflate() == null) {
                    controlBarStub.setVisibility(View.GONE);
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

        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before the restart.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // Restores the track-info dialog state written by onSaveInstanceState. A saved pending
            // track means a fetch was running, and that also counts as pending.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, so recreating the activity after
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already expanding, for example after a rotation mid-refresh, no new
        // request is sent. The PLAYLIST_EXPANDED broadcast delivers the list instead.
        if (!Radio132130_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132130_track_types,
                    R.array.Radio132130_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours. When track info was showing or being fetched before the
                // restart, 0 is sent instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending) maxAgeMillis = 0L;
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from four parallel resource arrays
                // of files, titles, descriptions and types, stored under this asset folder. The
                // list id is this class name, and that id is what other code passes as
                // PLAYLIST_ID.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio132130/radio_playlist_516165_504518_132130";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio132130_track_files,
                        R.array.Radio132130_track_titles,
                        R.array.Radio132130_track_descriptions, R.array.Radio132130_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132130_track_types,
                        R.array.Radio132130_track_files);
                needRefresh = playlistExpandable;
            }

            // Restores the spinner when a load is already in flight.
            if (Radio132130_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }



        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colors once. onToolbarSwatchReady may override them later.
        applyToolbarColor(-1);
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now holds and a request
     * is stored, it moves on to the storage step, and otherwise the stored request is dropped.
     * super is called in every case so other request codes still reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field that onCreate reads back. The dialog's scroll offset is read from its
     * scroll view only while the dialog is showing, and otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists, the manager's last status decides the step after returning from the
     * background. EXPANDED asks for a fresh expansion, SAVED reloads the file with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio132130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * The info fetch is cancelled here and not in onStop, so a fetch survives the activity being
     * stopped. The service binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null URL is never new. Any other URL is new unless it equals lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Called with a fetch result, possibly from a background thread, so the UI work is posted to
     * the handler. The task and the pending track are cleared first, so a restart from now on does
     * not resume the fetch.
     */
    void showTrackInfoDelayed(final AudioItem finalTrack, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it.
                    removeDialog(3);

                    String status;

                    // The check compares by reference with ShoutcastInfo.empty(), which the
                    // live-stream path passes when the URL is not new. Real info appends the song
                    // title after a blank line and builds a status block of one line each for
                    // online state, listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String LINE_SEPARATOR = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalTrack.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
                        } else {
                            trackInfoTitle = finalTrack.title;
                        }

                        // A nonzero status counts as online.
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += LINE_SEPARATOR;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEPARATOR;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEPARATOR;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEPARATOR;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = finalTrack.title;

                        status = "";
                    }

                    trackInfoShoutcast = status;

                    // Stream results carry no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalTrack.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(finalTrack.uri);
                }
            });
        }
    }

    /** Ends the lookup once its result shows: no task runs and no track waits. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing else is to be done before the track info dialog shows. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Connection for AudioService. Once bound, it refreshes the controls and resumes blinking if
     * this list is paused. If the service holds a non-empty list with the same identity, this
     * screen adopts that very object, so cursor moves from either side are seen by both. If the
     * service holds nothing or an empty list, it gets this screen's list. If it plays a different
     * non-empty list, it keeps that list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service list cannot be resumed and is replaced below.
                boolean canResume = (servicePlaylist != null && servicePlaylist.size() != 0);
                if (canResume) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final RecyclerView recyclerView = Radio132130.this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play is consumed here after binding, so refreshAdapter and this callback do
                // not both start playback. It starts only if the service is stopped, or paused on a
                // different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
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
     * Pulls the position from the service, shows it, and reschedules itself every 1000 ms while
     * the service is playing. It stops rescheduling once playback halts. A position of -1 shows
     * 0:00. The seek bar branch applies only once resetProgress has looked the bar up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // timeCurrentView is non-null here because refreshPlaybackUi posts this
                        // runnable only when the view exists.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };

    /**
     * The blinker's schedule comes from BlinkTimer. Each tick shows or hides the elapsed time
     * according to blinkState, then flips it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reads the player type setting, binds AudioService with a START intent unless a binding is
     * already made or in progress, and registers the audio, ringtone and playlist receivers that
     * onStop removes. The final UI refresh uses whatever service reference is still held. On the
     * very first start that reference is null and the refresh does nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.virginia.audio.action.START",
                    null, this,
                    AudioService.class);

            intent.putExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.virginia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();


            if (audioReceiver != null) {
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
            IntentFilter filter = new IntentFilter("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();


            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
     * it only sets progressPending, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean needWait = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        } else {
            needWait = true;
        }

        progressPending = needWait;
    }

    /**
     * Restores the refresh item's icon and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Puts an empty playlist shell into the manager's static slot, carrying folder, source,
     * shuffle and repeat modes and the class name as id. It then sends EXPAND with the four
     * resource array ids and the file name, asking the manager to save once expanded. The answer
     * arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.virginia.Radio132130.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio132130_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio132130/radio_playlist_516165_504518_132130";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio132130_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132130_track_files);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132130_track_titles);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132130_track_descriptions);
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132130_track_types);

        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.FILENAME", "Radio132130_playlist.json");
        intent.putExtra("com.fenvetor.virginia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless a save is already running, cancels the
     * cache task, unbinds the service, and unregisters all three receivers. Cached view references
     * are dropped, so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio132130_PlaylistManager.isSaving(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a binding still in progress, so the connection is not leaked if
        // the service had not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        // Blinking and progress updates stop while the screen is away; the next start resumes them.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the action bar or removed entirely. The refresh item is kept only when
     * needRefresh is set, and it starts spinning right away if a spinner was requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 inflates the info view kept in trackInfoView, and both OK and cancel clear
        // showingTrackInfo so a restart does not reopen it. Cancelling dialog 3 stops a running
        // fetch and discards the dialog. If no fetch is running, the cancel does nothing more.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return (dialog);
    }

    /**
     * For dialog 2, each section's heading, divider line and text are shown only when its field is
     * non-empty. A missing title shows track_has_no_title. For dialog 3, the fetch starts here, so
     * every showDialog(3) triggers a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is restored only when a description exists. The
                            // scroll is posted so it runs after the new text has been laid out.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case 3: {

                // Live streams whose URL is not new get empty info at once without a network call.
                // New stream URLs go to StreamInfoTask. Assets are opened under the playlist's
                // folder, or under the default folder with no playlist. For example, folder F and
                // uri x.mp3 open F/x.mp3. Every other track goes to RemoteInfoTask with its URI.
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    TrackInfoCallback trackCallback;

                    if (track.type.isLiveStream()) {
                        // A null stream URI also counts as not new and takes the empty-info path.
                        boolean newUrl = isNewUrl(track.uri);
                        if (!newUrl) {
                            showTrackInfoDelayed(track, ShoutcastInfo.empty());

                        } else {
                            this.pendingTrack = track;

                            TrackInfoTask newTask = new StreamInfoTask(new Radio132130ResultListener(this, track));
                            trackInfoTask = newTask;

                            newTask.execute(new String[] { track.uri });

                        }
                    } else {
                        this.pendingTrack = track;

                        trackCallback = new Radio132130TrackInfoCallback(this, track);

                        if (track.isAsset()) {

                            TrackInfoTask newTask = new AssetInfoTask(trackCallback);
                            trackInfoTask = newTask;

                            try {
                                String assetName = track.uri;
                                String assetSubfolder = playlist != null ? playlist.folder
                                        : "Radio132130/radio_playlist_516165_504518_132130";

                                if (assetSubfolder != null && !"".equals(assetSubfolder)) {
                                    assetName = assetSubfolder + "/" + assetName;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                newTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted instead of starting a task.
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Radio132130TrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            RemoteInfoTask newTask = new RemoteInfoTask(trackCallback);
                            trackInfoTask = newTask;

                            newTask.execute(new String[] { track.uri });
                        }
                    }
                } else {

                    // With no pending track, for example after a restart, the progress dialog is
                    // closed with a toast.
                    if (handler != null) {
                        handler.post(new Radio132130ErrorRunnable(this));
                    }

                }
            } break;
        }
    }

    /**
     * Request codes 1 to 3 are the pending sound types used as permission request codes. A grant
     * sets the sound for the stored track, and a denial does nothing. Other codes go to the base
     * class. The stored request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Loads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }


    /**
     * Acts only when the service plays this list. It writes the now-playing title only when the
     * title view is unset, shows the elapsed time or 0:00, and keeps the progress updater running
     * while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String msg = audioService.getNowPlayingText();
                    setTrackTitle(msg);
                }

                int currentPosition = audioService.getPosition();
                String elapsedDisplay = "0:00";
                if (currentPosition != -1) {
                    elapsedDisplay = TimeFormatter.format(currentPosition);
                }
                setTimeText(elapsedDisplay);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps at most one updater chain pending on this
                    // view, even when refreshes come in quick succession.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns "Radio" plus "_event", lowercased, which gives radio_event.
     */
    private static String analyticsEventName() {
        String actionName = "Radio" + "_event";
        return actionName.toLowerCase();
    }

    /**
     * The list this screen shows. It is null until built in onCreate or delivered by the manager,
     * and it may be replaced by the service's own instance when the service connects.
     */
    private Playlist playlist;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces this screen's list with
     * repeat reset to OFF and the stored shuffle mode, is synced into the service, and is rebound
     * to the adapter. A list that could not be loaded triggers an expansion from resources. An
     * ERROR broadcast carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no list or the previous one. Only then is the new list forced into the
                // service below.
                boolean servicePlaylistMatches = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio132130_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is written back to the file right away.
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes when the reloaded list belongs to paused playback.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatches = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio132130_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.virginia.Radio132130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMsg = intent.getStringExtra("com.fenvetor.virginia.PlaylistManager.extra.STATUS");
                if (statusMsg != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service plays this screen's list. After a
     * state change the whole list is redrawn, so each row's play marker follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.virginia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.fenvetor.virginia.extra.STATE");
                intent.getIntExtra("com.fenvetor.virginia.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position, so the UI
                    // responds before audio starts.
                    case Preparing:

                        if (audioService != null) {
                            String msg = audioService.getNowPlayingText();
                            setTrackTitle(msg);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing: {

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;

                    // Paused keeps the position on screen but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped track clears the title, except when the title is already the
                        // no_track placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }


                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.virginia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.fenvetor.virginia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.fenvetor.virginia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.fenvetor.virginia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title currently shows no_track. For example, a
                // stopped service sending "Song A" over a title of "Song B" leaves an empty title.
                if (msg != null && msg.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    msg = "";
                                }
                            }
                        }
                    }
                } else {
                    msg = getString(R.string.no_track);
                }

                setTrackTitle(msg);
            } else if ("com.fenvetor.virginia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.virginia.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title, and a null message leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.fenvetor.virginia.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
