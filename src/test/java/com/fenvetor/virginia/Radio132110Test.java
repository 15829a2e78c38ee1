package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class Radio132110Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracks() {
        open(Radio132110.class);
        assertEquals(Arrays.asList("Radio 132110 live", "Radio 132110 morning show"), rows());
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132110.class);
        clickRow(1);
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("Radio 132110 morning show", "1:05", View.VISIBLE),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current),
                        activity.findViewById(R.id.play).getVisibility()));
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", View.GONE), Arrays.asList(text(R.id.track_title),
                text(R.id.time_current), activity.findViewById(R.id.pause).getVisibility()));
    }

    @Test
    public void showsTrackInfoOfARow() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8132/files/132110.mp3",
                METADATA_KEY_ARTIST, "Blue Ridge");
        open(Radio132110.class);
        assertEquals("Radio 132110 live" + SEP + SEP + radio.songTitle(),
                text(trackInfo(0), R.id.title_text));
        Dialog info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 132110 morning show", "Blue Ridge",
                "A recording of the morning show."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.description_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132110.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132110 live http://localhost:8132/stream/132110",
                sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132110 morning show"
                + " http://localhost:8132/files/132110.mp3", sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132110.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132110.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
