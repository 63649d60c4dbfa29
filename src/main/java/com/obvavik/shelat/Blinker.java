/*
 * Runs a task on the main thread every 500 ms: run() calls it and then posts itself again, until
 * stop() removes the pending post.
 */
package com.obvavik.shelat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second until stopped.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two loops.
        this.handler.removeCallbacks(this);
        this.handler.post(this);
    }

    public void stop() {
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        this.task.run();
        this.handler.postDelayed(this, INTERVAL);
    }
}
