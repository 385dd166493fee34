package com.dordevia.laguenak;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name and answers SAVED or
 * ERROR. The file is written whole to a temporary name first, so the loader never sees half of it.
 */
public class AudioCacheSaver extends CacheForegroundService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            map.write(out);
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "ERROR";
        if (map != null) {
            try {
                writeMap(this, fileName, map);
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        Intent reply = new Intent("com.example.laguenak.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
