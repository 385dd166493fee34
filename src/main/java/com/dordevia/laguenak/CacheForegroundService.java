package com.dordevia.laguenak;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * Base of the cache services that AudioCacheService starts as foreground services: each must
 * call startForeground at once, on the channel AudioCacheService created.
 */
abstract class CacheForegroundService extends IntentService {
    CacheForegroundService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }
}
