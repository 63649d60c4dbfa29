package com.obvavik.shelat;

/**
 * Cancelable flag shared between the thread that cancels and the thread that works.
 */
public class CancellationToken implements Cancelable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
