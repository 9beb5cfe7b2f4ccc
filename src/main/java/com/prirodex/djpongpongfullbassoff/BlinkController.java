/*
 * Repeats a caller's Runnable on the main looper through a self-reposting Handler loop, so the
 * tick may touch views.
 */
package com.prirodex.djpongpongfullbassoff;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_PERIOD_MS between start() and stop(). Starting again
 * while running restarts the period and never stacks a second series of ticks.
 */
class BlinkController {
    private static final long BLINK_PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The loop reposts after the tick, so the first tick comes one period after start
                // and a single removeCallbacks in stop ends the chain.
                handler.postDelayed(this, BLINK_PERIOD_MS);
            }
        };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, BLINK_PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
