package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The jobs every station screen does, one test each, done as a user does them from the launcher
 * on. A station's test names its screen; its rows, titles and links follow from its station data
 * (res/values/radioNNN.xml): a playlist entry shows the stream the stand-in server lists for it,
 * and a station with one can refresh its list. What a station really does otherwise its test
 * says by overriding showsTags() or a test.
 */
public abstract class StationJobsTest extends StationTest {
    private static final String SEP = System.getProperty("line.separator");
    private static final String INDEX = "com.fenvetor.virginia.extra.TRACK_INDEX";

    private final Class<? extends AndromoActivity> station;

    protected StationJobsTest(Class<? extends AndromoActivity> station) {
        this.station = station;
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        open(station);
        assertEquals(rowsOfTheData(), rows());
        // A fresh launch plays the first track once the list and the service are there.
        Intent play = lastStarted(AudioService.class);
        assertEquals(Arrays.asList(audioService.getPlayAction(), 0),
                Arrays.asList(play.getAction(), play.getIntExtra(INDEX, -1)));
    }

    @Test
    public void reopensFromTheLauncherWithoutRestartingWhatPlays() {
        open(station);
        clickRow(1);
        // Left and opened again with the launcher's intent, the screen keeps the track playing.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(station, controller.getIntent()).setup();
        activity = controller.get();
        runServices();
        assertEquals(Arrays.asList(data("titles", 1), true),
                Arrays.asList(text(R.id.track_title), audioService.isPlaying()));
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(station);
        clickRow(1);
        assertEquals(Arrays.asList(data("titles", 1), "0:00", View.VISIBLE, View.GONE,
                View.VISIBLE), controls());
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList(data("titles", 1), "1:05", View.VISIBLE, View.VISIBLE,
                View.GONE), controls());
        // Paused, the time blinks; playing or stopped, it shows.
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        passTime(500);
        assertEquals(Arrays.asList(data("titles", 1), "1:05", View.VISIBLE, View.GONE,
                View.VISIBLE), controls());
        click(R.id.stop);
        passTime(500);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.VISIBLE, View.GONE), controls());
    }

    /** The title, the time and its visibility, and the play and pause buttons' visibility. */
    private List<Object> controls() {
        return Arrays.asList(text(R.id.track_title), text(R.id.time_current),
                activity.findViewById(R.id.time_current).getVisibility(),
                activity.findViewById(R.id.play).getVisibility(),
                activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void blinksOnlyWhileItIsShown() {
        open(station);
        clickRow(1);
        click(R.id.pause);
        // Left while paused, the screen stops blinking the time; back again, it blinks on.
        controller.pause().stop();
        passTime(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        controller.start().resume();
        runServices();
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void showsTrackInfoOfAStreamFromItsServer() throws Exception {
        open(station);
        Dialog info = trackInfo(0);
        assertTrue(dialogs().get(0) instanceof ProgressDialog && !dialogs().get(0).isShowing());
        assertEquals(data("titles", 0) + SEP + SEP + radio.songTitle(),
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void showsTrackInfoOfARemoteFileWithItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(data("files", 1), METADATA_KEY_ARTIST,
                "Blue Ridge");
        open(station);
        Dialog info = trackInfo(1);
        assertEquals(Arrays.asList(data("titles", 1), data("descriptions", 1)), Arrays.asList(
                text(info, R.id.title_text), text(info, R.id.description_text)));
        if (showsTags()) {
            assertEquals("Blue Ridge", text(info, R.id.artist_text));
        } else {
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    /** Whether the station's track info of a remote file shows the tags it reads. */
    protected boolean showsTags() {
        return true;
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(station);
        clickRow(1);
        pick(R.id.share);
        assertEquals("Listening to " + data("titles", 1) + " " + data("files", 1), sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + data("titles", 0) + " " + data("files", 0), sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(station);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
        pick(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
    }

    @Test
    public void togglesShuffleAndCyclesRepeatWithTheIndicators() {
        open(station);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            modes.add(audioService.getPlaylist().repeatMode);
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF), modes);
    }

    @Test
    public void refreshExpandsItsListAgainWhereItHasAPlaylist() throws Exception {
        open(station);
        if (!Arrays.asList(array("types")).contains("playlist")) {
            // Its list is fixed: there is nothing to refresh.
            assertNull(optionsMenu().findItem(R.id.refresh));
            return;
        }
        started.clear();
        pick(R.id.refresh);
        assertTrue(lastStarted(Class.forName(station.getName() + "_PlaylistManager")
                .asSubclass(Service.class)).getAction().endsWith("action.EXPAND"));
        assertEquals(rowsOfTheData(), rows());
    }

    @Test
    public void unbindsWhenLeftBeforeTheServiceConnectsAndBindsAgainOnReturn() {
        open(station);
        controller.pause().stop();
        // Back and gone again before the service connection has arrived.
        controller.restart();
        controller.stop();
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        controller.restart();
        runServices();
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(station);
        up();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The rows the station data gives; a playlist entry shows the stream the server lists. */
    protected List<String> rowsOfTheData() {
        String[] titles = array("titles");
        String[] types = array("types");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            rows.add(types[i].equals("playlist")
                    ? station.getSimpleName().substring("Radio".length()) + " live" : titles[i]);
        }
        return rows;
    }

    /** Entry i of the station's track_files, _titles, _descriptions or _types array. */
    protected String data(String array, int i) {
        return array(array)[i];
    }

    private String[] array(String name) {
        return app().getResources().getStringArray(app().getResources().getIdentifier(
                station.getSimpleName() + "_track_" + name, "array", app().getPackageName()));
    }
}
