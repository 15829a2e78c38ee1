/*
 * Drives the playlist manager's EXPAND, SAVE, LOAD and CANCEL actions against a local radio server
 * and records the name of each local broadcast it sends. Each test runs the service's handler on
 * the test thread through handle, which then idles the main looper so the queued broadcasts reach
 * the receiver before the assertions read received. Tests put lists into the manager's static
 * shared playlist with template() and read them back from it. Files written by SAVE persist
 * between calls, so a later LOAD in the same test reads them. tearDown clears the shared slot and
 * stops the server so that neither carries into the next test.
 */
package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The saved list's name in the app's private files; save and load intents both carry it, so a
     * LOAD reads what a SAVE wrote.
     */
    private static final String FILE = "Radio132099_playlist.json";
    /**
     * Each broadcast action is this prefix, then "broadcast.", then a name, and the receiver
     * strips both to keep the bare name.
     */
    private static final String PREFIX = Radio132099_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds, used as a max age loose enough that a list saved moments earlier
     * counts as fresh.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order; tests index into it, so how many broadcasts earlier calls
     * produced decides which index a check must read.
     */
    private final List<String> received = new ArrayList<>();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        // The resource URIs these tests expect point at localhost:8132, so the server must be
        // listening there before any EXPAND or build fetches them.
        server = RadioServer.start(8132);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action PREFIX + "broadcast.ERROR" is stored as "ERROR".
                received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // The shared playlist is static and outlives the test, so it is emptied here.
        Radio132099_PlaylistManager.setSharedPlaylist(null);
    }

    /** The station's list from its four arrays: a live stream, a remote file, a playlist, an asset. */
    @Test
    public void buildsStationListFromResources() {
        // Built straight from the resource arrays without EXPAND, so the playlist entry at index 2
        // keeps its .pls URI, unlike the expanded list in the next test.
        Playlist list = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Radio132099_track_files,
                R.array.Radio132099_track_titles, R.array.Radio132099_track_descriptions,
                R.array.Radio132099_track_types).build();
        assertEquals(4, list.size());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.getItem(0).type.isLiveStream());
        assertEquals(AudioItem.TrackType.REMOTE, list.getItem(1).type);
        assertTrue(list.getItem(1).isDownloadable());
        assertEquals("http://localhost:8132/132099.pls", list.getUri(2));
        assertTrue(list.getItem(3).isAsset());
        assertEquals("Welcome", list.getItem(3).title);
        assertTrue(Playlist.isExpandable(app, R.array.Radio132099_track_types, R.array.Radio132099_track_files));
    }

    /** EXPAND fetches the playlist entry; SAVE writes the list; LOAD reads it back while fresh. */
    @Test
    public void expandsSavesAndLoadsTheList() throws Exception {
        Radio132099_PlaylistManager.setSharedPlaylist(template());
        // EXPAND reads the four arrays named in the intent and replaces the shared list: the .pls
        // entry at index 2 becomes the stream it lists, titled from it, while the template's
        // folder is kept.
        handle(expandIntent());
        assertEquals("PLAYLIST_EXPANDED", received.get(0));
        Playlist expanded = Radio132099_PlaylistManager.getSharedPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8132/stream/132099", expanded.getUri(2));
        assertEquals("132099 live", expanded.getItem(2).title);
        assertEquals("Radio132099/radio_playlist_516165_504518_132099", expanded.folder);

        // SAVE writes whatever list is in the shared slot, here the expanded one, to FILE.
        handle(new Intent(Radio132099_PlaylistManager.ACTION_SAVE)
                .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA, FILE));
        assertEquals("PLAYLIST_SAVED", received.get(1));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Emptying the slot first shows that the following LOAD fills it from the file rather than
        // leaving the old list in place.
        Radio132099_PlaylistManager.setSharedPlaylist(null);
        handle(loadIntent(ONE_DAY));
        assertEquals("PLAYLIST_LOADED", received.get(2));
        assertEquals(PlaylistStatus.FRESH, Radio132099_PlaylistManager.readStatus(app));
        Playlist loaded = Radio132099_PlaylistManager.getSharedPlaylist();
        assertEquals(expanded.getUri(2), loaded.getUri(2));
        assertEquals(expanded.id, loaded.id);

        // Sleeping 5 ms makes the file older than the 2 ms max age of the next LOAD, so it is
        // refused as STALE.
        Thread.sleep(5);
        handle(loadIntent(2));
        assertEquals("PLAYLIST_NOT_LOADED", received.get(3));
        assertEquals(PlaylistStatus.STALE, Radio132099_PlaylistManager.readStatus(app));

        // Once the file is gone the status becomes NOT_FOUND, though the broadcast is the same
        // PLAYLIST_NOT_LOADED as for a stale list.
        app.deleteFile(FILE);
        handle(loadIntent(ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", received.get(4));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio132099_PlaylistManager.readStatus(app));
    }

    /** A CANCEL makes the load it reaches end cancelled, with no list. */
    @Test
    public void cancelStopsTheLoad() {
        Radio132099_PlaylistManager.setSharedPlaylist(template());
        handle(new Intent(Radio132099_PlaylistManager.ACTION_SAVE)
                .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA, FILE));
        Radio132099_PlaylistManager.setSharedPlaylist(null);
        Intent load = loadIntent(ONE_DAY);
        // Built here rather than through handle so that the CANCEL below reaches the same instance
        // that then runs the load.
        Radio132099_PlaylistManager manager = Robolectric
                .buildIntentService(Radio132099_PlaylistManager.class, load).create().get();
        // The CANCEL arrives through onStartCommand before onHandleIntent runs, so the load sees
        // it already set.
        manager.onStartCommand(new Intent(Radio132099_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1, because index 0 holds the PLAYLIST_SAVED from the SAVE above.
        assertEquals("ERROR", received.get(1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio132099_PlaylistManager.readStatus(app));
        assertNull(Radio132099_PlaylistManager.getSharedPlaylist());
    }

    /** A list stamped in the future is stale, unless the max age is 0 as in createLoadIntent. */
    @Test
    public void futureTimestampIsStaleUnlessAgeIsNotChecked() throws Exception {
        // Hand-writes a saved file whose timestamp is one hour (3600000 ms) ahead of now and whose
        // item list is empty.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(("{\"version\":1,\"timestamp\":" + (System.currentTimeMillis() + 3600000)
                + ",\"playlist\":{\"id\":\"x\",\"items\":[]}}").getBytes("UTF-8"));
        out.close();
        handle(loadIntent(ONE_DAY));
        assertEquals(PlaylistStatus.STALE, Radio132099_PlaylistManager.readStatus(app));
        // The same future-stamped file now loads as FRESH, so with this intent the age is not
        // compared at all.
        handle(Radio132099_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Radio132099_PlaylistManager.readStatus(app));
    }

    /** A saved list left empty is not loaded and reported as a loading error. */
    @Test
    public void emptySavedListIsALoadingError() throws Exception {
        // A zero-byte file exists, so the status is ERROR_LOADING rather than NOT_FOUND.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        handle(loadIntent(ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", received.get(0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio132099_PlaylistManager.readStatus(app));
    }

    /** After EXPAND the running audio service holds the expanded list. */
    @Test
    public void expandHandsTheAudioServiceTheExpandedList() {
        // The service gets its own template instance before EXPAND, so assertSame passing means
        // EXPAND handed it the very list now in the shared slot.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(template());
        Radio132099_PlaylistManager.setSharedPlaylist(template());
        handle(expandIntent());
        assertSame(Radio132099_PlaylistManager.getSharedPlaylist(), service.getPlaylist());
    }

    /** The empty list Radio132099 hands the manager before EXPAND. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The folder and id set here outlive EXPAND; the expand test checks the folder after
        // expansion.
        builder.folder = "Radio132099/radio_playlist_516165_504518_132099";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = "com.fenvetor.virginia.Radio132099";
        return builder.build();
    }

    private Intent expandIntent() {
        // Names the same four station arrays that buildsStationListFromResources reads, plus the
        // file name.
        return new Intent(Radio132099_PlaylistManager.ACTION_EXPAND)
                .putExtra(Radio132099_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Radio132099_track_files)
                .putExtra(Radio132099_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Radio132099_track_titles)
                .putExtra(Radio132099_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA,
                        R.array.Radio132099_track_descriptions)
                .putExtra(Radio132099_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Radio132099_track_types)
                .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA, FILE);
    }

    private Intent loadIntent(long maxAge) {
        // maxAge is in milliseconds and is measured against the timestamp stored in the file.
        return new Intent(Radio132099_PlaylistManager.ACTION_LOAD)
                .putExtra(Radio132099_PlaylistManager.FILENAME_EXTRA, FILE)
                .putExtra(Radio132099_PlaylistManager.MAX_AGE_EXTRA, maxAge);
    }

    /** Handles the intent on this thread, as the manager's worker would, and delivers its broadcasts. */
    private void handle(Intent intent) {
        // Each call builds a new service instance, so what calls share has to live in the static
        // shared playlist or in the files.
        Robolectric.buildIntentService(Radio132099_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so nothing reaches received until it is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
