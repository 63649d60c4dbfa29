/*
 * Passes a stream-info download result for one AudioItem to Audio161261, and on error codes -3 and
 * -1 keeps the raw response in the activity's lastBadHtml field.
 */
package com.obvavik.shelat;

final class Audio161261$16 implements StreamInfoTask2.DownloadListener
{
    final Audio161261 activity;
    final AudioItem item;

    Audio161261$16(Audio161261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info)
    {
        Audio161261.onStreamInfoDownloaded(this.activity, this.item, info);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Any other error code is ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = response;
    }
}
