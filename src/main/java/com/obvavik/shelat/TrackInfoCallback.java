package com.obvavik.shelat;

/**
 * Hears the tags AssetInfoTask or StreamInfoTask read, on the main thread.
 */
interface TrackInfoCallback {

    /* The track's tags, or null when none could be read */
    void onTrackInfo(TrackInfo info);
}
