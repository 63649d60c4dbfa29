package com.obvavik.shelat;

/**
 * Hears the tags AssetInfoTask or StreamInfoTask read, on the main thread.
 */
interface TrackInfoCallback {

    /* The track's tags (null fields for a file without them), or null when the file can't be read */
    void onTrackInfo(TrackInfo info);
}
