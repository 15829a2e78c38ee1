/*
 * Robolectric tests for AudioCacheService against a local RadioServer on port 8132. The service's
 * helper services (loader, downloader, saver) are run by hand on the test thread, and a receiver
 * records the action of every local broadcast in the order delivered. tearDown stops the server
 * and drops the cache map kept for audio_cache.dat, so the next test starts without that map in
 * memory.
 */
package com.fenvetor.virginia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://localhost:8132/files/132099.mp3";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PROGRESS = "com.fenvetor.virginia.FileDownloader.broadcast.PROGRESS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts sent through LocalBroadcastManager are only delivered when the main looper is
     * idled, so this list lags until then.
     */
    private final List<String> received = new ArrayList<>();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        // The server serves the 132099.mp3 file named in URL, so it must be running before any
        // download command.
        server = RadioServer.start(8132);
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if every category it carries is listed there, so this
        // lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // Passing null removes the stored map for this file name, so a later service has to load
        // the cache from its file again.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
    }

    /**
     * Downloads a remote track into the cache, keeps the cache across a save and a load, reports
     * a second download as already cached and deletes the cached file.
     */
    @Test
    public void downloadsKeepsAndDeletesATrack() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.switchCache(CACHE_FILE);
        // Runs the loader that switchCache started, before the download command is given.
        runStartedService(AudioCacheLoader.class);
        controller.withIntent(new Intent(AudioCacheService.DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL)).startCommand(0, 1);
        // Performs the actual download. Its DOWNLOADING, PROGRESS and DOWNLOADED broadcasts reach
        // the list when runStartedService idles the main looper.
        runStartedService(FileDownloader.class);
        assertTrue(received.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(received.contains(PROGRESS));
        assertTrue(received.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        String path = service.getFilePath(URL);
        // The served file is 32 × 1024 = 32768 bytes, so this checks that the whole body was
        // written to the cache path.
        assertEquals(32 * 1024, new File(path).length());
        assertTrue(service.hasEntry(URL));
        runStartedService(AudioCacheSaver.class);
        assertTrue(received.contains(AudioCacheService.BROADCAST_SAVED));
        controller.destroy();

        // A new service, with no map left from the first, loads the cache from its file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache(CACHE_FILE);
        runStartedService(AudioCacheLoader.class);
        assertTrue(service.hasEntry(URL));
        assertEquals(path, service.getFilePath(URL));

        // A second request for the cached url must end with ALREADY_IN_CACHE as the latest
        // broadcast, and must not leave a foreground notification behind.
        assertTrue(service.downloadFile(URL, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, received.get(received.size() - 1));
        assertNull("left in the foreground", shadowOf(service).getLastForegroundNotification());

        assertTrue(service.deleteCached(URL));
        // Deletion finishes off the test thread, so this polls up to 500 × 10 ms = 5 s. Each pass
        // idles the main looper to deliver a pending DELETED broadcast.
        for (int i = 0; i < 500 && !received.contains(AudioCacheService.BROADCAST_DELETED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(received.contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(new File(path).exists());
        assertFalse(service.hasEntry(URL));
    }

    /** A track kept while the cache is being saved is kept in the file after the service stops. */
    @Test
    public void savesAChangeMadeWhileSaving() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.switchCache(CACHE_FILE);
        runStartedService(AudioCacheLoader.class);
        controller.withIntent(new Intent(AudioCacheService.SAVE_CACHE)).startCommand(0, 1);
        // The saver runs without idling the main looper, so its broadcasts are still queued while
        // the change below is made.
        handleStartedService(AudioCacheSaver.class);
        SystemClock.sleep(10);
        // This change comes after the saver wrote the file, so the file just written does not hold
        // it.
        service.setFlag(URL, true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // Destroying the service with this change pending must start another saver.
        // peekNextStartedService looks without removing the intent, so runStartedService still
        // finds it.
        assertNotNull("not saved again", shadowOf(app).peekNextStartedService());
        runStartedService(AudioCacheSaver.class);
        // Reads the file directly rather than through the service, so this proves the change
        // reached disk.
        assertTrue(AudioCacheLoader.read(app, CACHE_FILE).isCached(URL));
    }

    /** Runs the next service the app started of the given class on this thread and delivers its broadcasts. */
    private void runStartedService(Class<? extends IntentService> type) throws Exception {
        handleStartedService(type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started of the given class on this thread; its broadcasts wait for the main looper. */
    private void handleStartedService(Class<? extends IntentService> type) throws Exception {
        Intent intent;
        // Removes and discards queued intents for other services until one for the requested class
        // is found.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection. The IntentService worker
        // thread is bypassed and the work runs here.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }
}
