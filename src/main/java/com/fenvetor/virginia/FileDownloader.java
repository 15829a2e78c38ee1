/*
 * Fetches one url per queued intent on the IntentService worker thread, reporting each stage as a
 * local broadcast that carries all of the request's extras. Cancels take two paths:
 * onStartCommand, on the main thread, records a cancel time per url in a concurrent map before the
 * intent is queued, and the worker's isCancelled compares that time with the request's own
 * timestamp between reads. Bytes go to a .part file beside the target, which is renamed over the
 * target only after a full, uncancelled read.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file with HttpURLConnection on its worker thread, one request after another, into a
 * temporary file that replaces the target when complete. Broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's url, target path, cache file name and
 * autoplay extras. CANCEL, handled at once, cancels the url's requests made before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, e.g. PREFIX + "action.CANCEL" and
     * PREFIX + "broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "com.fenvetor.virginia.FileDownloader.";
    private static final String EXTRA_TIMESTAMP = "com.fenvetor.virginia.extra.TIMESTAMP";
    private static final String PROGRESS_BYTES = "com.fenvetor.virginia.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "com.fenvetor.virginia.extra.TOTAL_BYTES";

    /** The time of the last cancel of each url. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, as it would otherwise wait behind the download it is meant to stop.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                // Without a timestamp the cancel is dated now, which covers every request for the
                // url made up to this moment.
                cancels.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued as usual; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temp = new File(target.getPath() + ".part");
        // With overwrite off, an existing target counts as done and no connection is made.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.fenvetor.virginia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200 to 299 fails the request; e.g. 404 / 100 gives 4.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            // Parameters are cut off, so a header like "audio/mpeg; charset=x" is compared as
            // "audio/mpeg"; a missing header becomes the text "null".
            String type = String.valueOf(connection.getContentType()).replaceFirst(";.*", "").trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.fenvetor.virginia.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable type " + type + " " + url);
            }
            // getContentLength is -1 when the server sends no length; the done == total check
            // below then never matches.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long done = 0;
            long lastProgress = 0;
            try {
                byte[] buffer = new byte[8192];
                // The cancel check runs before every read, so a cancel stops the copy once the
                // read in progress returns.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most about every 500 ms, plus once when the byte count
                    // reaches a known total.
                    if (now - lastProgress >= 500 || done == total) {
                        lastProgress = now;
                        broadcast(new Intent(intent).putExtra(PROGRESS_BYTES, done)
                                .putExtra(TOTAL_BYTES, total), "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop also ends at end of stream, so the cancel is checked again to tell the two
            // apart.
            if (isCancelled(intent)) {
                temp.delete();
                broadcast(intent, "CANCELLED");
            } else if (temp.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Errors after a cancel are reported as CANCELLED rather than ERROR; the error message
            // extra is attached either way.
            temp.delete();
            broadcast(new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                    e.getMessage()), isCancelled(intent) ? "CANCELLED" : "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when the url was cancelled after this request was made. */
    private boolean isCancelled(Intent intent) {
        // A request without a timestamp reads 0, so any recorded cancel for its url counts; e.g. a
        // cancel at 2000 stops requests stamped 2000 or earlier but not one stamped 2001.
        Long cancel = cancels.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancel != null && cancel >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** Sends the request's extras (and any added) with the FileDownloader broadcast NAME. */
    private void broadcast(Intent request, String name) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match the broadcast to its request by url and path.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
