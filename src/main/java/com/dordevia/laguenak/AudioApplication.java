package com.dordevia.laguenak;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to the helpers that are called without one: NetworkState and
 * the download folder of every AudioCacheMap.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
    }
}
