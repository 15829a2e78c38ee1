/*
 * Serves load requests on the IntentService worker thread. It reads a file name from the request
 * and parses that private file into an AudioCacheMap. On success the map is registered with
 * AudioCacheService under that name. One local broadcast always follows, carrying the outcome, the
 * file name and the request's merge-and-delete flag.
 */
package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private files into a map, registers the map with
 * AudioCacheService under the file name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED =
            "com.fenvetor.virginia.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR =
            "com.fenvetor.virginia.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR and stays so for any read failure other than a missing file.
        String result = BROADCAST_ERROR;
        try {
            // The map is registered only when the whole file parsed; a failed read registers
            // nothing.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = AudioCacheService.BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is passed back unchanged, false when absent, so the receiver knows what to do
        // with the loaded map.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads the map in the private file fileName. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            // The stream is closed whether or not parsing throws.
            in.close();
        }
    }
}
