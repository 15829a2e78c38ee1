package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

/** The jobs of Radio132102, each done as a user does it, from the launcher on. */
public class Radio132102Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracks() {
        open(Radio132102.class);
        assertEquals(Arrays.asList("Radio 132102 live", "Radio 132102 morning show"), rows());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132102.class);
        clickRow(1);
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("Radio 132102 morning show", "1:05", View.VISIBLE),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current),
                        activity.findViewById(R.id.play).getVisibility()));
        click(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
    }

    @Test
    public void showsTrackInfoFromTheStreamsServer() throws Exception {
        open(Radio132102.class);
        assertEquals("Radio 132102 live" + SEP + SEP + radio.songTitle(),
                text(trackInfo(0), R.id.title_text));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132102.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132102 live http://localhost:8132/stream/132102", sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132102 morning show http://localhost:8132/files/132102.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132102.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(audioService.getPlaylist().shuffleMode,
                        audioService.getPlaylist().repeatMode));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132102.class);
        up();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
