/*
 * Passes Downloader results for one AudioItem to its Audio95399 owner: downloaded info goes to
 * showTrackInfo, and only error codes -3 and -1 store the URL in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio95399TrackDownloadListener implements Downloader.DownloadListener
{

    Audio95399TrackDownloadListener(Audio95399 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        if(-3 == code || -1 == code)
            owner.lastBadHtml = url;
    }

    final Audio95399 owner;
    final AudioItem item;
}
