package com.fenvetor.virginia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a station's playlist. SKELETON: the API the station screens call; the playback is written
 * by the AudioService issue.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The player-type code the station screens set; sent with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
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
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int getPosition() {
        return -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStreaming() {
        return false;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart) {
    }

    public void reset() {
    }

    public String getPlayAction() {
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
