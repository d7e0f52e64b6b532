package com.mivorio.dev102374.app201319;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second until stopped, so the action may touch
 * views.
 */
public final class BlinkRunner {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkRunner(Runnable action) {
        this.action = action;
    }

    // A second start while running is ignored, so the ticks never double up.
    public final void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public final void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
