package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class Radio132099Test extends StationTest {
    private static final String SEP = System.getProperty("line.separator");
    private static final String INDEX = "com.fenvetor.virginia.extra.TRACK_INDEX";

    @Test
    public void opensWithItsTracksAndExpandsItsRelay() {
        open(Radio132099.class);
        // The relay row is a .pls on the radio server: it is expanded into the stream it lists.
        assertEquals(Arrays.asList("Radio 132099 live", "Radio 132099 morning show",
                "132099 live", "Welcome"), rows());
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        // A fresh launch plays the first track once the list and the service are there.
        assertEquals(audioService.getPlayAction(), lastStarted(AudioService.class).getAction());
        assertEquals(0, lastStarted(AudioService.class).getIntExtra(INDEX, -1));
    }

    @Test
    public void playsPausesAndStopsFollowingTheService() {
        open(Radio132099.class);
        click(R.id.stop);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.GONE), controls());
        click(R.id.play);
        assertEquals(Arrays.asList("Radio 132099 live", "0:00", View.GONE, View.VISIBLE),
                controls());
        clickRow(3);
        assertEquals(Arrays.asList("Welcome", "0:00", View.GONE, View.VISIBLE), controls());

        passTime(65000);
        click(R.id.pause);
        assertEquals(Arrays.asList("Welcome", "1:05", View.VISIBLE, View.GONE), controls());
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        passTime(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.stop);
        passTime(500);
        assertEquals(Arrays.asList("", "0:00", View.VISIBLE, View.GONE), controls());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    /** The title, the time and the play and pause buttons' visibility. */
    private List<Object> controls() {
        return Arrays.asList(text(R.id.track_title), text(R.id.time_current),
                activity.findViewById(R.id.play).getVisibility(),
                activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoFromTheStreamsServerOrTheItem() throws Exception {
        open(Radio132099.class);
        Dialog info = trackInfo(0);
        assertTrue(dialogs().get(0) instanceof ProgressDialog && !dialogs().get(0).isShowing());
        assertEquals("Radio 132099 live" + SEP + SEP + radio.songTitle(),
                text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_online)));

        radio.stop();
        info = trackInfo(0);
        assertEquals(Arrays.asList("Radio 132099 live", "The live stream of Radio 132099.",
                View.GONE), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.description_text),
                info.findViewById(R.id.shoutcast_text).getVisibility()));
    }

    @Test
    public void showsTheTagsOfItsAsset() throws Exception {
        // The tags are found by the asset's place in the app's files, whatever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app().getAssets().openFd(
                "Radio132099/radio_playlist_516165_504518_132099/welcome.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), METADATA_KEY_ARTIST, "Virginia Radio");
        open(Radio132099.class);
        Dialog info = trackInfo(3);
        assertEquals(Arrays.asList("Welcome", "Virginia Radio",
                "A welcome message from the station."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.description_text)));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        open(Radio132099.class);
        pick(R.id.share);
        assertEquals("Listening to Radio 132099 live http://localhost:8132/stream/132099",
                sharedText());
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Welcome", sharedText());
    }

    @Test
    public void setsShuffleAndRepeatGoesToTheCurrentTrackAndRefreshes() {
        open(Radio132099.class);
        pick(R.id.shuffle_mode_on);
        pick(R.id.repeat_mode_all);
        Playlist playing = audioService.getPlaylist();
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(playing.shuffleMode, playing.repeatMode));
        pick(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast());
        started.clear();
        pick(R.id.refresh);
        assertTrue(lastStarted(Radio132099_PlaylistManager.class).getAction()
                .endsWith("action.EXPAND"));
        assertEquals("132099 live", rows().get(2));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open(Radio132099.class);
        up();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheTrackInfoAndWhatPlays() throws Exception {
        open(Radio132099.class);
        String info = text(trackInfo(0), R.id.title_text);
        rotate();
        assertTrue(dialog().isShowing() && dialog().getOwnerActivity() == activity);
        assertEquals(info, text(dialog(), R.id.title_text));
        assertEquals(Arrays.asList("Radio 132099 live", View.VISIBLE), Arrays.asList(
                text(R.id.track_title), activity.findViewById(R.id.pause).getVisibility()));
    }
}
