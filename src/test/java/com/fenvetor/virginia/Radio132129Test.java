package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio132129's jobs, worked from its screen as a user does. */
public class Radio132129Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracksAndExpandsItsRelay() {
        open(Radio132129.class);
        assertEquals(Arrays.asList("Radio 132129 live", "Radio 132129 morning show",
                "132129 live"), rows());
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132129.class);
        clickRow(1);
        assertEquals("Radio 132129 morning show", text(R.id.track_title));
        passTime(65000);
        click(R.id.pause);
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused, the time blinks; playing, it shows.
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
    }

    @Test
    public void showsTrackInfoFromTheStreamsServerOrTheFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8132/files/132129.mp3",
                METADATA_KEY_ARTIST, "Blue Ridge");
        open(Radio132129.class);
        Dialog info = trackInfo(0);
        assertEquals("Radio 132129 live" + SEP + SEP + radio.songTitle(),
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_online)));
        info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 132129 morning show", "Blue Ridge"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text)));
    }

    @Test
    public void sharesWhatPlays() {
        open(Radio132129.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132129 live http://localhost:8132/stream/132129",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132129.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void refreshExpandsItsListAgain() {
        open(Radio132129.class);
        started.clear();
        pick(R.id.refresh);
        assertTrue(lastStarted(Radio132129_PlaylistManager.class).getAction()
                .endsWith("action.EXPAND"));
        assertEquals("132129 live", rows().get(2));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132129.class);
        up();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
