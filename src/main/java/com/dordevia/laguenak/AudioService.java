package com.dordevia.laguenak;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static volatile AudioService instance;
    private Playlist playlist;

    public static void onPlaylistLoaded(final Playlist loaded) {
    }

    public static void onPlaylistExpanded(final Playlist old) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
