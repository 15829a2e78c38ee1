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

public class Radio132116Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracks() {
        open(Radio132116.class);
        assertEquals(Arrays.asList("Radio 132116 live", "Radio 132116 morning show"), rows());
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132116.class);
        clickRow(1);
        assertEquals("Radio 132116 morning show", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("1:05", View.VISIBLE), Arrays.asList(text(R.id.time_current),
                activity.findViewById(R.id.play).getVisibility()));
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"), Arrays.asList(text(R.id.track_title),
                text(R.id.time_current)));
    }

    @Test
    public void showsTrackInfoFromTheStreamsServerOrTheFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8132/files/132116.mp3",
                METADATA_KEY_ARTIST, "Blue Ridge");
        open(Radio132116.class);
        Dialog info = trackInfo(0);
        assertEquals("Radio 132116 live" + SEP + SEP + radio.songTitle(),
                text(info, R.id.title_text));
        info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 132116 morning show", "Blue Ridge",
                "A recording of the morning show."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.description_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132116.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132116 live http://localhost:8132/stream/132116",
                sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132116 morning show http://localhost:8132/files/132116.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132116.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_single);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132116.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
