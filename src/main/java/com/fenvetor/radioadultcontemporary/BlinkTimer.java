package com.fenvetor.radioadultcontemporary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period between start() and stop(), e.g. to blink the
 * elapsed time while playback is paused.
 */
class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
