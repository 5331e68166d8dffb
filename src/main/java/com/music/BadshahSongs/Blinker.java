/*
 * Repeats a step every 500 ms on the Handler's thread; task runs step, then reposts itself only
 * while running is true.
 */
package com.music.BadshahSongs;

import android.os.Handler;

/**
 * Runs a step every interval milliseconds on the main thread while running; the caller posts task
 * once and sets running, cancel() stops it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    // The check comes after step, so a step that clears running ends the loop.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void cancel() {
        handler.removeCallbacks(task);
        running = false;
    }
}
