/*
 * Robolectric tests of AudioService playback control. Each test builds a Playlist from resource
 * arrays and registers a fake MediaInfo for its tracks with ShadowMediaPlayer. It then calls
 * onStartCommand with an action and a track index, and idles the main looper so preparation,
 * playback and broadcasts can proceed. A local receiver records every state, position,
 * now-playing, track and error broadcast. states() turns the recorded STATE_CHANGED broadcasts
 * into a comma-separated string and clears the list, so each assertion sees only what happened
 * since the previous call. The create listener keeps each shadow player the service makes, and the
 * newest one is treated as the current player.
 */
package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.fenvetor.virginia.broadcast.";
    private static final String EXTRA = "com.fenvetor.virginia.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled in creation order, so the last entry is the player the service made most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context context;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Every MediaPlayer created during the test, by the service or otherwise, is appended
        // here.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        playlist = build(R.array.Radio132100_track_files, R.array.Radio132100_track_titles,
                R.array.Radio132100_track_descriptions, R.array.Radio132100_track_types);
        for (int i = 0; i < playlist.size(); i++) {
            // MediaInfo(5000, 100) gives each track a 5000 ms duration and a 100 ms preparation
            // delay. These numbers set the idle times used by command() and by the repeat-mode
            // test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        // The service is built and created but never started by the system; each test calls
        // onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private Playlist build(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .addTracks(context, files, titles, descriptions, types);
        // The same id is given to every playlist built here, so a rebuilt copy counts as the same
        // stations list as the one the service holds.
        builder.id = "com.fenvetor.virginia.Radio132100";
        return builder.build();
    }

    private void command(String action, int index) {
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        // 200 ms covers the 100 ms preparation delay, so a play command ends with the player
        // already started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The state names broadcast so far, and then forgets them. */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                // For example, a Preparing and then a Playing broadcast give "Preparing,Playing".
                s.append(s.length() > 0 ? "," : "").append(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return s.toString();
    }

    private String extra(String action, String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // Returns the extra of the first matching broadcast as text, so a position of 0
                // becomes "0". String.valueOf turns an absent extra into "null", while no matching
                // broadcast at all gives null.
                return String.valueOf(intent.getExtras().get(EXTRA + name));
            }
        }
        return null;
    }

    private ShadowMediaPlayer player() {
        // Throws when no player has been created yet, so call it only after a play command.
        return players.get(players.size() - 1);
    }

    @Test
    public void playsAndControlsTheTracksOfItsPlaylist() {
        // Playing index 1 creates a player on that track's uri and announces its title and
        // position 0.
        command(service.getPlayAction(), 1);
        assertSame(playlist, service.getPlaylist());
        assertEquals(DataSource.toDataSource(playlist.getUri(1)), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals("Radio 132100 morning show", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("0", extra("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals("Preparing,Playing", states());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        command(service.getPauseAction(), 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals("Paused", states());
        // Next from index 1 moves to index 0, and Previous from 0 returns to 1. Each move prepares
        // the new track again, hence "Preparing,Playing".
        command(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(DataSource.toDataSource(playlist.getUri(0)), player().getDataSource());
        assertEquals("Preparing,Playing", states());
        command(service.getPreviousAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Preparing,Playing", states());
        command(service.getStopAction(), 0);
        // Stop releases the player, which leaves its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals("Stopped", states());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void advancesAtTheEndOfATrackByTheRepeatMode() {
        // Both arrays are indexed by the ordinal of each mode in declaration order. The first mode
        // stops at the end of track 1, the second prepares track 1 again and the third moves on to
        // track 0.
        String[] expected = {"Stopped", "Preparing,Playing", "Preparing,Playing"};
        int[] next = {1, 1, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            command(service.getPlayAction(), 1);
            // Discards the states of the start, so only those caused by the end of the track are
            // compared below.
            states();
            // 5050 ms is the 5000 ms track duration plus a 50 ms margin, enough for completion to
            // fire after the 200 ms already idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5050));
            // The mode name is the assertion message, so a failure shows which mode broke.
            assertEquals(mode.name(), expected[mode.ordinal()], states());
            assertEquals(next[mode.ordinal()], playlist.getCurrentIndex());
            // Stopping between modes means each pass starts from a fresh play command.
            command(service.getStopAction(), 0);
        }
    }

    @Test
    public void aPlayIntentToBindOnlyBindsAndPlayResumesThePausedTrack() {
        // Binding with a play intent must not create a player, as the zero player count checks.
        service.onBind(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1));
        assertEquals(0, players.size());
        command(service.getPlayAction(), 1);
        command(service.getPauseAction(), 0);
        states();
        // Resuming a paused track reports only Playing, without Preparing, and keeps using the
        // single player made earlier.
        command(service.getPlayAction(), 1);
        assertEquals("Playing", states());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void reportsATrackThatCannotBeOpened() {
        // Makes setting the data source of track 0 throw, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)),
                new IOException("gone"));
        command(service.getPlayAction(), 0);
        // The error message includes the title of track 0, and the states show that preparation
        // began and then stopped.
        assertEquals("Unable to play Radio 132100 live", extra("ERROR", "ERROR_MESSAGE"));
        assertEquals("Preparing,Stopped", states());
    }

    @Test
    public void playsAnAssetFromThePlaylistFolder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(context,
                R.array.Radio132099_track_files, R.array.Radio132099_track_titles,
                R.array.Radio132099_track_descriptions, R.array.Radio132099_track_types);
        builder.folder = "Radio132099/radio_playlist_516165_504518_132099";
        // Asset sources under the folder have no registered MediaInfo, so a provider answers every
        // data source with the same 5000 ms, 100 ms info.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 100);
            }
        });
        service.setPlaylist(builder.build());
        command(service.getPlayAction(), 3);
        assertEquals("Preparing,Playing", states());
    }

    /**
     * onPlaylistLoaded with a copy that has the same id takes over, while onPlaylistExpanded with
     * a different id does not replace it. Both are called from another thread, and their effect
     * appears only after the main looper is idled.
     */
    @Test
    public void takesOverANewCopyOfItsStationsListKeepingTheTrack() throws Exception {
        command(service.getPlayAction(), 1);
        final Playlist copy = build(R.array.Radio132100_track_files,
                R.array.Radio132100_track_titles, R.array.Radio132100_track_descriptions,
                R.array.Radio132100_track_types);
        final Playlist other = build(R.array.Radio132099_track_files,
                R.array.Radio132099_track_titles, R.array.Radio132099_track_descriptions,
                R.array.Radio132099_track_types);
        other.id = "com.fenvetor.virginia.Radio132099";
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(copy);
                AudioService.onPlaylistExpanded(other);
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(copy, service.getPlaylist());
        // The copy inherits the current index and the Playing state, and the existing player keeps
        // running.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void downloadAndPlayLoadsTheStationsListThroughItsManager() throws Exception {
        Playlist saved = build(R.array.Radio132099_track_files, R.array.Radio132099_track_titles,
                R.array.Radio132099_track_descriptions, R.array.Radio132099_track_types);
        saved.id = "com.fenvetor.virginia.Radio132099";
        // Saves the list to the file that the manager's load intent names, so the manager can read
        // it back later.
        new Playlist.PlaylistLoader(saved).save(context, "Radio132099_playlist.json");
        // The Radio132099 tracks were not registered in setUp, so track 1 of the saved list needs
        // its own MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getUri(1)),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent load = Radio132099_PlaylistManager.createLoadIntent(context, "Radio132099_playlist.json");
        // The service gets only a playlist id, a manager prefix, a title and a pending load
        // intent, with no playlist attached.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio132099_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Radio 132099 morning show")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0)),
                0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the list arrives, the service already shows the title extra and has reported only
        // Preparing.
        assertEquals("Radio 132099 morning show", service.getNowPlayingText());
        assertEquals("Preparing", states());

        // Sending the pending intent queued the manager's start, which is then handled here on the
        // test thread.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Radio132099_PlaylistManager.class, sent).create().get()
                .onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the manager loads the file, the service holds the saved list at index 1 and plays
        // that list's track 1.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(saved.getUri(1)), player().getDataSource());
        assertEquals("Preparing,Playing", states());
    }
}
