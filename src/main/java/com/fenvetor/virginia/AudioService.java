/*
 * Plays a station's playlist with MediaPlayer, taking commands as intents in onStartCommand. A
 * PLAY for a station whose list is not loaded records a pending id and index, then fires the
 * station's load PendingIntent. The playlist managers call the static hooks from worker threads,
 * and these post takeOver to the main thread through a weak reference to the running instance.
 * Each track gets a new MediaPlayer that prepares asynchronously; its listeners start, advance or
 * stop playback. Every state change passes through setState, which mirrors it into the playlist,
 * broadcasts it and moves the service into or out of the foreground.
 */
package com.fenvetor.virginia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a station's playlist through {@link MediaPlayer}, in the foreground while it plays, and
 * reports its state, position and now-playing text by local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Names are sent as strings in STATE_CHANGED, so renaming a constant changes what receivers
     * see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String EXTRA_PREFIX = "com.fenvetor.virginia.extra.";
    private static final String BROADCAST_PREFIX = "com.fenvetor.virginia.broadcast.";
    private static final String CHANNEL_ID = "audio_service";
    /**
     * AudioCacheSaver uses id 2, so a cache save does not replace this notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static hooks reach from their threads. */
    private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

    /** The player-type code the station screens set; sent with STATE_CHANGED. */
    public int playerType;

    /**
     * May be swapped for a fresh copy of the same station by takeOver while a track plays.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Set by startTrack and cleared by stop and waitForPlaylist; takeOver uses it to find the
     * playing track in a replacement list.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoStart;
    // A download-and-play waiting for this station's playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so posted list swaps run on the thread that handles commands and
     * the player's listeners.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A weak reference lets the static hooks reach this instance without keeping a destroyed
        // service alive.
        running = new WeakReference<>(this);
        // Channels exist only from Android O on; low importance shows the notice without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance's reference is not wiped.
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    /** Only binds: a PLAY intent passed here has already been sent to startService. */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding never starts playback; clients get this instance through the binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Waits only when both the id and the load intent are given and the current list
            // belongs to another station. For example, with list "A" current, PLAY with id "B"
            // waits for B, while PLAY with id "A" plays from the current list.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PREFIX + "TITLE"),
                        loadIntent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while Preparing is ignored, so the track still starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // If advance returns false, the command is ignored and the current track keeps
            // playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // After being killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers on their worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        postTakeOver(playlist);
    }

    /** Called by the playlist managers on their worker thread with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        postTakeOver(playlist);
    }

    private static void postTakeOver(final Playlist list) {
        // With no running service, the new list is dropped.
        final AudioService service = running.get();
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeOver(list);
                }
            });
        }
    }

    /**
     * Takes over a new copy of the station's list, keeping the current track, or the list a
     * download-and-play waits for, then playing its track.
     */
    private void takeOver(Playlist list) {
        // A list the service waits for takes priority: it is adopted at once and its pending track
        // starts.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
            pendingPlaylistId = null;
            playlist = list;
            startTrack(pendingTrackIndex);
        } else if (playlist != null && playlist != list && playlist.isSameAs(list)) {
            // The playing track is looked up by identity, so if it moved from index 3 to 5 the new
            // list's current index becomes 5; if it is not found, the new list keeps its own
            // index.
            int index = currentItem != null ? list.indexOf(currentItem) : -1;
            if (index != -1) {
                list.setCurrentIndex(index);
            }
            // setState writes only to the current list, so the new copy's state is copied over
            // before the swap.
            list.playbackState = state;
            playlist = list;
        }
    }

    /** Has the station's manager load its list, showing the title until it is there. */
    private void waitForPlaylist(String playlistId, int index, String title,
            PendingIntent loadIntent) {
        // Releasing here stops the previous track while the new list loads.
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        nowPlayingText = title != null ? title : "";
        // Preparing brings the service to the foreground, with the title as the notification text.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        try {
            // The station's manager loads the list and the result comes back through
            // onPlaylistLoaded or onPlaylistExpanded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait and is reported as an error for that title.
            pendingPlaylistId = null;
            error(nowPlayingText);
        }
    }

    /** Plays a track of the list, resuming it when it is the paused current track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when the same item at the same index still has a live player. A Playing or
        // Preparing match is left alone, and anything else restarts the track.
        if (player != null && state != PlaybackState.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                broadcastPosition();
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Releasing first stops the old track even when the requested index yields no item.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The index is set before TRACK_CHANGED goes out, so receivers that read the playlist see
        // the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
                broadcastPosition();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Off stops after the last track, one track repeats it, all tracks wraps.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(currentItem != null ? currentItem.title : "");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder; folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous preparation keeps network sources from blocking the main thread;
            // onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            // Failures while setting the source are reported the same way as player errors.
            error(item.title);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
    }

    private void error(String title) {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        // The track title fills the placeholder of the unable_to_play string.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state so a replacement copy or the screens can read it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // Stopped removes the notification and Paused leaves the foreground but keeps it;
        // Preparing and Playing post or refresh it in the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Shows what plays; a touch reopens the playing station's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the class name of the screen to reopen, so no content
            // intent is set without it.
            Intent intent = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // Reports 0 instead of -1 when getPosition has no player position.
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(getPosition(), 0));
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category on an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player or the current item.
        this.playlist = playlist;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // Also true while a track is preparing or while waiting for a list.
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    /** True when the current track plays from the network. */
    public boolean isStreaming() {
        // True for remote files as well as live streams, i.e. any non-asset track.
        return currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether the next track resumes from a saved position; the station screens clear it. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Stops and releases the player, so the next PLAY starts the track at 0. */
    public void reset() {
        stop();
    }

    public String getPlayAction() {
        // These action strings must match those in the intents sent to onStartCommand.
        return "com.fenvetor.virginia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.fenvetor.virginia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.fenvetor.virginia.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.fenvetor.virginia.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.fenvetor.virginia.audio.action.PREVIOUS";
    }
}
