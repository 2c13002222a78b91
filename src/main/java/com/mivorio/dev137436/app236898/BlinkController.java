/*
 * Runs a caller's Runnable repeatedly on the main looper through one Handler and one
 * self-reposting tick. start queues the first tick a second ahead, each tick runs the Runnable and
 * queues the next one, and stop removes whatever tick is pending.
 */
package com.mivorio.dev137436.app236898;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread once a second, from a second after start until stop.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // The next tick is posted after blink has run, so the second between runs is counted
            // from the end of each run. stop removes exactly this pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starting again while running restarts the one-second count.
     */
    public void start() {
        // Removing first means a repeated start replaces the pending tick instead of queuing a
        // second chain beside it.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
