package com.obvavik.shelat;

final class Audio95399TrackDownloadListener implements Downloader.DownloadListener
{

    Audio95399TrackDownloadListener(Audio95399 audio95399, AudioItem audioitem)
    {
        owner = audio95399;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the string as lastBadHtml. Other codes are ignored.
        if(-3 == i || -1 == i)
            owner.lastBadHtml = s;
    }

    final Audio95399 owner;
    final AudioItem item;
}
