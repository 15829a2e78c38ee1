package com.fenvetor.virginia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a url as downloaded in an audio cache file that is not the current one: takes the map
 * registered under the file name, or reads the file, sets the url's path, flag and DOWNLOADED state
 * and saves the file. Reports SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.fenvetor.virginia.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.fenvetor.virginia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.fenvetor.virginia.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.fenvetor.virginia.extra.PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, map, fileName);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(saved ? "com.fenvetor.virginia.AudioCacheUpdater.broadcast.SAVED"
                : "com.fenvetor.virginia.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
