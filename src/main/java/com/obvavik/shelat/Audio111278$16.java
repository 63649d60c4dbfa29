/*
 * Download listener tied to one activity and one audio item: downloaded track info goes to the
 * activity's updateTrackInfo, and selected status messages are kept.
 */
package com.obvavik.shelat;

final class Audio111278$16 implements StreamInfoTask2.DownloadListener {
    final Audio111278 activity;
    final AudioItem item;

    Audio111278$16(Audio111278 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        this.activity.updateTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message; any other code leaves lastErrorMessage
        // unchanged.
        if (code == -3 || code == -1)
        {
            this.activity.lastErrorMessage = message;
        }
    }
}
