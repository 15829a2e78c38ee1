/*
 * Tests Playlist without the manager: how advance and previous move the current index under each
 * repeat and shuffle mode, and how the builder expands a remote M3U entry while it builds. For
 * that, it fetches from the local radio server.
 */
package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** At a track's end OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps; next and previous wrap. */
    @Test
    public void advanceHonoursRepeatMode() {
        Playlist list = assets("a.mp3", "b.mp3");
        list.setCurrentIndex(1);
        // With repeat OFF, an automatic advance from the last of two tracks returns false and
        // leaves the index at 1.
        assertFalse(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic advance from index 1 to 0.
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Even with repeat OFF, previous wraps 0 to 1 and a MANUAL advance wraps 1 to 0; in these
        // steps only the automatic advance stops at the end.
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    /** Shuffled, next plays every track once before one comes again, and previous goes back that way. */
    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist list = assets("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting at -1, before any track, lets five advances land on five distinct indices.
        list.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        int before = -1;
        for (int i = 0; i < 5; i++) {
            // Saved before each advance, so after the loop it holds the index from before the last
            // step, which previous must restore.
            before = list.getCurrentIndex();
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(5, played.size());
        list.previous();
        assertEquals(before, list.getCurrentIndex());
    }

    /** An M3U entry becomes its streams, titled by #EXTINF; an entry that can't be fetched stays. */
    @Test
    public void expandsM3uAndKeepsEntriesThatFail() throws Exception {
        RadioServer server = RadioServer.start(8132);
        try {
            // The fetch happens inside build, so the server has to be up before the builder runs.
            Playlist list = new Playlist.PlaylistBuilder("id", "folder").addTracks(
                    new String[] {"http://localhost:8132/132101.m3u", "http://localhost:8132/gone/132101.pls"},
                    new String[] {"Relay", "Gone"}, new String[] {"", ""},
                    new String[] {"playlist", "playlist"}).build();
            assertEquals(2, list.size());
            assertEquals("http://localhost:8132/stream/132101", list.getUri(0));
            assertEquals("132101 live", list.getItem(0).title);
            // The .pls under /gone cannot be fetched, so its entry keeps its own URI and its
            // playlist type still counts as a live stream.
            assertEquals("http://localhost:8132/gone/132101.pls", list.getUri(1));
            assertTrue(list.getItem(1).type.isLiveStream());
        } finally {
            server.stop();
        }
    }

    private static Playlist assets(String... files) {
        // Each file serves as its own title and description, and every type is "asset".
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder("id", "folder").addTracks(files, files, files, types).build();
    }
}
