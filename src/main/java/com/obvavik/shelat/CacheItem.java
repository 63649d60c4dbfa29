package com.obvavik.shelat;

/**
 * Entry of the audio cache, one per track URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /* State of the entry */
    public CacheState state = CacheState.NONE;

    /* True while the track's file is downloaded in the cache */
    public boolean pinned;

    /* Name of the track's file in the cache directory */
    public String fileName = "";

    /* Playback position in milliseconds */
    public int progress;

    /**
     * Returns an entry that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
