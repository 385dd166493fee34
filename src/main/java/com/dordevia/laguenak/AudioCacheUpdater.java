package com.dordevia.laguenak;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED in the cache file it belongs to, which
 * is not the current one: the registered map when there is one, else the file itself. Answers
 * SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends CacheForegroundService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.laguenak.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.laguenak.extra.KEY");
        String path = intent.getStringExtra("com.example.laguenak.extra.PATH");
        Intent reply = new Intent(intent);
        reply.setComponent(null);
        String event;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
            event = "SAVED";
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        reply.setAction("com.example.laguenak.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
