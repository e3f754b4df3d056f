/*
 * Repeats a caller's Runnable on the main looper every 500 ms until stopped; tick runs the task
 * and then reposts itself, and start and stop both clear queued ticks, so only one series is ever
 * pending.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a steady interval on the main thread, for instance to blink a label while
 * playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // If task throws, this repost is skipped and the series ends.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task after one interval and then after every interval. Starting again restarts
     * the count rather than adding a second series.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
