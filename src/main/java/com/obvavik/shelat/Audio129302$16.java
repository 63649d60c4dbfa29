/*
 * Download callback tied to one AudioItem: it passes the final result, together with that item,
 * back to the owning Audio129302. For status codes -3 or -1 it keeps the returned content in the
 * owner's lastBadHtml field.
 */
package com.obvavik.shelat;

final class Audio129302$16
implements Downloader.DownloadListener
{
    final Audio129302 this$0;
    final AudioItem item;

    Audio129302$16(Audio129302 audio129302, AudioItem audioItem)
    {
        this.this$0 = audio129302;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        Audio129302.access$3300(this.this$0, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String content, int code)
    {
        if (code == -3 || code == -1)
            this.this$0.lastBadHtml = content;
    }
}
