package com.fenvetor.virginia;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * A stream on the server that startServer opens, so both use port 8132.
     */
    private static final String STREAM = "http://localhost:8132/stream/132099";
    private RadioServer radio;
    /** What the listeners got, in order. */
    private final List<Object> results = new ArrayList<>();
    private final Listener listener = new Listener();

    private class Listener implements StreamInfoTask.DownloadListener, TrackInfoCallback {
        public void onInfoDownloaded(ShoutcastInfo info) { results.add(info); }
        public void onError(String url, int code) { results.add(url + " " + code); }
        public void onTrackInfo(TrackInfo info) { results.add(info); }
    }

    @Before
    public void startServer() throws Exception {
        radio = RadioServer.start(8132);
    }

    @After
    public void stopServer() {
        radio.stop();
    }

    /** Waits (at most 20 s) for the task to end, running what it posts to the main looper. */
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // 2000 tries 10 ms apart bound the wait at about 20 s; idling after each sleep runs what
        // the task has posted in the meantime.
        for (int i = 0; i < 2000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // A task still running after that fails the test here instead of leaving results half
        // filled.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamStatusIsReadFromItsServer() throws Exception {
        await(new StreamInfoTask(listener).execute(STREAM));
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // Status, listener limit and bitrate come from the server's status page, and the song
        // title must be the one the server plays.
        assertEquals(Arrays.asList(1, 100, 128, radio.songTitle()),
                Arrays.asList(info.status, info.maxListeners, info.bitrate, info.getSongTitle()));
        // Exactly one callback is expected, because a good lookup reports no error beside its
        // info.
        assertEquals(1, results.size());
    }

    @Test
    public void failedLookupsReportTheStreamUrlAndThenEmpty() throws Exception {
        int freePort;
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the lookup cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        String down = "http://localhost:" + freePort + "/stream/x";
        await(new StreamInfoTask(listener).execute(down));
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 200 and an HTML page that is not a status page; a length of 0
        // sends the body chunked.
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>It works!</body></html>".getBytes());
            exchange.close();
        });
        other.start();
        String notStatus = "http://localhost:" + other.getAddress().getPort() + "/stream/x";
        try {
            await(new StreamInfoTask(listener).execute(notStatus));
        } finally {
            // Stopped in finally so the port is freed even if the wait fails.
            other.stop(0);
        }
        // Each failed lookup reports the URL with a code, -1 for no connection and -3 for a page
        // it cannot read as a status, and then an empty info.
        assertEquals(Arrays.asList(down + " -1", ShoutcastInfo.empty(), notStatus + " -3",
                ShoutcastInfo.empty()), results);
    }

    @Test
    public void tagsAreReadFromAssetsAndRemoteFiles() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio132099/radio_playlist_516165_504518_132099/welcome.mp3");
        // Keyed by the asset's descriptor, offset and length, the way a retriever opened on that
        // asset finds it.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        // Padded with spaces, while the expected title is "Welcome", so the task trims it.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, " Welcome ");
        // No ARTIST key is set, so the expected artist "Virginia Radio" comes from the album
        // artist.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUMARTIST, "Virginia Radio");
        // There is no YEAR key for the asset, so the expected year "2024" is the first four digits
        // of this date.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_DATE, "20240317T000000.000Z");
        String remote = "http://localhost:8132/files/132099.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Blue Ridge");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "1999");
        // Any retriever opened on this path throws, so the lookup below has no tags to read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException());

        await(new AssetInfoTask(listener).execute(afd));
        await(new RemoteInfoTask(listener).execute(remote));
        // A file: URL for that path; its task reports null instead of a TrackInfo.
        await(new RemoteInfoTask(listener).execute("file:///sdcard/bad.mp3"));
        TrackInfo a = (TrackInfo) results.get(0);
        TrackInfo r = (TrackInfo) results.get(1);
        // Keys that were never set come back as empty strings, as the asset's album and the remote
        // title show.
        assertEquals(Arrays.asList("Welcome", "Virginia Radio", "", "2024", "", "Blue Ridge", "Live", "1999"),
                Arrays.asList(a.title, a.artist, a.album, a.year, r.title, r.artist, r.album, r.year));
        assertNull(results.get(2));
    }

    @Test
    public void cancelledLookupCallsNoListener() throws Exception {
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(STREAM);
        // Cancelled right after starting; await still waits for the FINISHED status that a
        // cancelled task also reaches.
        task.cancel(true);
        await(task);
        // A cancelled lookup calls neither onInfoDownloaded nor onError.
        assertTrue(results.isEmpty());
    }
}
