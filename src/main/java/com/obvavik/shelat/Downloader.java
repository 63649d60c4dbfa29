package com.obvavik.shelat;

/**
 * Holds the listener of the stream-status task (StreamInfoTask2), named as the screens name it.
 */
final class Downloader {

    /**
     * Hears a live stream's status, on the main thread.
     */
    interface DownloadListener {

        /* The stream's status, or TrackInfo2.empty() after onError */
        void onDownloaded(TrackInfo2 info);

        /* Why the stream at url has no status (StreamInfoTask2's codes); a listener may ignore it */
        default void onError(String url, int code) {
        }
    }
}
