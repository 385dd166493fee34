package com.dordevia.laguenak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files, registers the map with AudioCacheService under the
 * file name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE. Requests are
 * handled one at a time in arrival order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE = "com.example.laguenak.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
        String event;
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("com.example.laguenak.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
