package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class Radio132131Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracksAndExpandsItsRelay() {
        open(Radio132131.class);
        assertEquals(Arrays.asList("Radio 132131 live", "Radio 132131 morning show", "132131 live"),
                rows());
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132131.class);
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.GONE), controls());
        clickRow(1);
        assertEquals(Arrays.asList("Radio 132131 morning show", "0:00", View.GONE, View.VISIBLE),
                controls());
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("Radio 132131 morning show", "1:05", View.VISIBLE, View.GONE),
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
    public void showsTrackInfoOfTheStreamAndTheTagsOfTheRecording() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8132/files/132131.mp3",
                METADATA_KEY_ARTIST, "Blue Ridge");
        open(Radio132131.class);
        Dialog info = trackInfo(0);
        assertEquals("Radio 132131 live" + SEP + SEP + radio.songTitle(), text(info, R.id.title_text));
        info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 132131 morning show", "Blue Ridge"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132131.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132131 live http://localhost:8132/stream/132131",
                sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132131 morning show http://localhost:8132/files/132131.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132131.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open(Radio132131.class);
        started.clear();
        pick(R.id.refresh);
        assertTrue(lastStarted(Radio132131_PlaylistManager.class).getAction().endsWith("action.EXPAND"));
        assertEquals("132131 live", rows().get(2));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132131.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
