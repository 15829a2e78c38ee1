/*
 * Runs the shared station job tests against Radio132099 and adds checks tied to this station's
 * list: the live stream at row 0, the morning show reached by next, and the Welcome asset at row
 * 3. Each test opens the station, then acts on its buttons, rows, menus and dialogs. It reads back
 * titles, toasts and the audio service's playlist. The tags test registers the asset's artist with
 * Robolectric's metadata retriever before opening, so the info dialog can find it.
 */
package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio132099's jobs: the shared station job tests, and what only it has: its asset (the
 * Welcome row), the item shown when the stream's server is down, going to the current track,
 * the skip and mode controls and a rotation.
 */
public class Radio132099Test extends StationJobsTest {
    public Radio132099Test() {
        // Hands the station class up so the inherited tests open and check this station.
        super(Radio132099.class);
    }

    @Test
    public void playsTheFirstTrackFromStoppedAndItsAsset() {
        open(Radio132099.class);
        // Stopping first means play starts from the stopped state, which brings up the first
        // track, the live stream.
        click(R.id.stop);
        click(R.id.play);
        assertEquals("Radio 132099 live", text(R.id.track_title));
        // Clicking row 3 plays the asset, so the pause button must become visible.
        clickRow(3);
        assertEquals(Arrays.asList("Welcome", View.VISIBLE), Arrays.asList(
                text(R.id.track_title), activity.findViewById(R.id.pause).getVisibility()));
    }

    @Test
    public void showsTheItemWhenTheStreamsServerIsDown() throws Exception {
        open(Radio132099.class);
        // Stopping the server makes the stream unreachable, so the dialog shows the item's own
        // title and description and hides the shoutcast line.
        radio.stop();
        Dialog info = trackInfo(0);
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
        // The data source key is "asset@" plus the asset's start offset, and the artist registered
        // under it is what the dialog must show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), METADATA_KEY_ARTIST, "Virginia Radio");
        open(Radio132099.class);
        Dialog info = trackInfo(3);
        assertEquals(Arrays.asList("Welcome", "Virginia Radio",
                "A welcome message from the station."), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.description_text)));
    }

    /** Its asset row is shared by its title alone. */
    @Test
    @Override
    public void sharesWhatPlaysAndARow() {
        // The shared checks run first, then this station's asset row is shared.
        super.sharesWhatPlaysAndARow();
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Welcome", sharedText());
    }

    @Test
    public void goingToTheCurrentTrackSaysThereIsNone() {
        open(Radio132099.class);
        // The result is expected as a toast saying there is no current track, not as a move in the
        // list.
        pick(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipsAndTogglesShuffleAndRepeatFromTheControls() {
        open(Radio132099.class);
        // From the live stream, next goes to the morning show, and prev goes back.
        click(R.id.next);
        assertEquals("Radio 132099 morning show", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio 132099 live", text(R.id.track_title));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on),
                ShadowToast.getTextOfLatestToast());
        // The repeat press must toast and also leave the service's playlist in ONE_TRACK, which
        // the last assertion reads.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
    }

    @Test
    public void rotationKeepsTheTrackInfoAndWhatPlays() throws Exception {
        open(Radio132099.class);
        String info = text(trackInfo(0), R.id.title_text);
        // After rotation the dialog must still show and be owned by the current activity, not the
        // one the rotation replaced.
        rotate();
        assertTrue(dialog().isShowing() && dialog().getOwnerActivity() == activity);
        assertEquals(info, text(dialog(), R.id.title_text));
        assertEquals(Arrays.asList("Radio 132099 live", View.VISIBLE), Arrays.asList(
                text(R.id.track_title), activity.findViewById(R.id.pause).getVisibility()));
    }
}
