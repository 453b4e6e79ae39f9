/*
 * Runs the given Runnable every 500 ms on the main looper until stopped; the loop Runnable runs
 * the tick and then reposts itself.
 */
package com.mivorio.dev794332.app951468;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started; the players blink their time with it.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The repost comes after the tick, so a stop() called inside the tick is followed by
            // this new post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two chains; the first tick
        // comes 500 ms later, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
