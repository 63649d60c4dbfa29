package com.obvavik.shelat;

/**
 * Work that can be asked from another thread to stop.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
