/*
 * Repeats a caller's tick on the main looper every 500 ms: start posts a runnable that runs the
 * tick and posts itself again, and stop removes it, so ticks run only between the two calls.
 */
package com.fenvetor.virginia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first keeps a repeated start from running two chains at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
