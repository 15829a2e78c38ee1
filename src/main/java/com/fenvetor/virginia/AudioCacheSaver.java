package com.fenvetor.virginia;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered with AudioCacheService under a file name to that file in
 * the app's private files, and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The id of the saver's and the updater's foreground notification; not AudioService's 1, so
     * a save while a track plays does not replace the player's notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        try {
            if (map != null) {
                save(this, map, fileName);
                saved = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(saved ? "com.fenvetor.virginia.AudioCacheSaver.broadcast.SAVED"
                : "com.fenvetor.virginia.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map to a temporary file that then replaces the private file fileName. */
    static void save(Service service, AudioCacheMap map, String fileName) throws IOException {
        File temp = service.getFileStreamPath(fileName + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        if (!temp.renameTo(service.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /** Puts a started-as-foreground service in the foreground with a "downloading" notice. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
