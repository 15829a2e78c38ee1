package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Radio132118Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        open(Radio132118.class);
        assertEquals(Arrays.asList("Radio 132118 live", "Radio 132118 morning show"), rows());
    }

    @Test
    public void playsPausesAndStops() {
        open(Radio132118.class);
        clickRow(1);
        assertEquals(Arrays.asList("Radio 132118 morning show", View.GONE, View.VISIBLE),
                controls());
        click(R.id.pause);
        assertEquals(Arrays.asList("Radio 132118 morning show", View.VISIBLE, View.GONE),
                controls());
        click(R.id.stop);
        assertEquals(Arrays.asList("", View.VISIBLE, View.GONE), controls());
    }

    /** The title and the play and pause buttons' visibility. */
    private List<Object> controls() {
        return Arrays.asList(text(R.id.track_title),
                activity.findViewById(R.id.play).getVisibility(),
                activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoOfARow() throws Exception {
        open(Radio132118.class);
        assertEquals("Radio 132118 live" + SEP + SEP + radio.songTitle(),
                text(trackInfo(0), R.id.title_text));
        assertEquals(Arrays.asList("Radio 132118 morning show", "A recording of the morning show."),
                Arrays.asList(text(trackInfo(1), R.id.title_text),
                        text(dialog(), R.id.description_text)));
    }

    @Test
    public void sharesWhatPlays() {
        open(Radio132118.class);
        clickRow(1);
        pick(R.id.share);
        assertEquals("Listening to Radio 132118 morning show http://localhost:8132/files/132118.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132118.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132118.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
