package com.obvavik.shelat;

/**
 * Listener for status changes of cache items.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
