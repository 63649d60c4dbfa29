package com.obvavik.shelat;

/**
 * Hands the finished download for item back to the activity.
 */
final class TrackInfoDownloadListener implements DownloadAsyncTask.DownloadListener
{
    final Audio95159 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Audio95159 mainActivity, AudioItem item)
    {
        outer = mainActivity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        outer.handleTrackInfoDownload(item, result);
    }

    /**
     * Mark any html returned when an error occurs.
     * @param result html returned when error occurred.
     * @param errorCode error code returned; only -3 and -1 are recorded.
     */
    @Override
    public final void onDownloadError(String result, int errorCode)
    {
        if (errorCode == -3
                || errorCode == -1)
        {
            // Overwrites any earlier value. Other error codes leave the previous one in place.
            outer.lastBadHtml = result;
        }
    }
}
