/*
 * Runs a callback on the main looper every 500 ms. start() posts the loop once, each run calls the
 * tick and reposts itself, and stop() removes the pending post.
 */
package com.dordevia.laguenak;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start and stop. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * This guard keeps a second start() from posting a second, parallel loop.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
