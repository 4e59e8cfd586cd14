/*
 * Self-rescheduling Runnable on the main looper. start() drops any pending run and posts one after
 * 500 ms. Each run calls tick and posts the next, and stop() removes the pending post.
 */
package net.mivorio.dev459376.app639929;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class Blinker implements Runnable {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first means that calling start twice still leaves a single chain.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
