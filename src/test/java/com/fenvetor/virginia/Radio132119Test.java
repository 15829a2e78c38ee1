package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class Radio132119Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");

    @Test
    public void opensWithItsTracksAndExpandsItsRelay() {
        open(Radio132119.class);
        assertEquals(Arrays.asList("Radio 132119 live", "Radio 132119 morning show", "132119 live"),
                rows());
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132119.class);
        clickRow(1);
        assertEquals("Radio 132119 morning show", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        passTime(65000);
        click(R.id.pause);
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current)));
    }

    @Test
    public void showsTheStreamsStatusAsTrackInfo() throws Exception {
        open(Radio132119.class);
        contextMenu(0, R.string.audio_context_menu_track_info);
        await(() -> !(dialog() instanceof ProgressDialog));
        assertEquals("Radio 132119 live" + SEP + SEP + radio.songTitle(),
                text(dialog(), R.id.title_text));
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                "http://localhost:8132/files/132119.mp3", new HashMap<String, String>()),
                METADATA_KEY_ARTIST, "Virginia Radio");
        open(Radio132119.class);
        contextMenu(1, R.string.audio_context_menu_track_info);
        await(() -> !(dialog() instanceof ProgressDialog));
        assertEquals(Arrays.asList("Radio 132119 morning show", "Virginia Radio"),
                Arrays.asList(text(dialog(), R.id.title_text), text(dialog(), R.id.artist_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132119.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132119 live http://localhost:8132/stream/132119",
                sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio 132119 morning show http://localhost:8132/files/132119.mp3",
                sharedText());
    }

    @Test
    public void setsShuffleAndRepeat() {
        open(Radio132119.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(audioService.getPlaylist().shuffleMode,
                        audioService.getPlaylist().repeatMode));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        open(Radio132119.class);
        started.clear();
        pick(R.id.refresh);
        assertTrue(lastStarted(Radio132119_PlaylistManager.class).getAction().endsWith("action.EXPAND"));
        assertEquals("132119 live", rows().get(2));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132119.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
