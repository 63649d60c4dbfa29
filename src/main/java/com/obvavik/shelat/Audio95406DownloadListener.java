/*
 * Forwards a finished download for one audio item to its owning Audio95406. On error, it records
 * the failing url in the owner's lastBadHtml, but only for the two StreamInfoTask2 codes it
 * checks.
 */
package com.obvavik.shelat;

final class Audio95406DownloadListener implements Downloader.DownloadListener 
{
    final Audio95406 owner;
    final AudioItem item;

    Audio95406DownloadListener(Audio95406 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) 
    {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String url, int code) 
    {
        // Only codes -3 and -1 keep their url
        if(code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
            owner.lastBadHtml = url;
    }
}
