package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Radio132132Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsFixedListOfTracks() {
        open(Radio132132.class);
        assertEquals(Arrays.asList("Radio 132132 live", "Radio 132132 morning show"), rows());
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132132.class);
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.GONE), controls());
        clickRow(1);
        assertEquals(Arrays.asList("Radio 132132 morning show", "0:00", View.GONE, View.VISIBLE),
                controls());
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("Radio 132132 morning show", "1:05", View.VISIBLE, View.GONE),
                controls());
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.GONE), controls());
    }

    /** The title, the time and the play and pause buttons' visibility. */
    private List<Object> controls() {
        return Arrays.asList(text(R.id.track_title), text(R.id.time_current),
                activity.findViewById(R.id.play).getVisibility(),
                activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoOfTheStreamAndTheRecording() throws Exception {
        open(Radio132132.class);
        Dialog info = trackInfo(0);
        assertEquals("Radio 132132 live" + SEP + SEP + radio.songTitle(), text(info, R.id.title_text));
        info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 132132 morning show", "A recording of the morning show."),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132132.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132132 live http://localhost:8132/stream/132132",
                sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132132 morning show http://localhost:8132/files/132132.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132132.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132132.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
