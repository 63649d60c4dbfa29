/*
 * Download callback bound to one Audio76134 and one AudioItem. A finished result goes with the
 * item to Audio76134.access$3300, and response text is kept in lastBadHtml only for codes -3 and
 * -1.
 */
package com.obvavik.shelat;

final class Audio76134$16 implements Downloader.DownloadListener
{
    final Audio76134 this$0;
    final AudioItem val$item;
    
    Audio76134$16(final Audio76134 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onFinished(final DownloadResult downloadResult) {
        Audio76134.access$3300(this$0, val$item, downloadResult);
    }
    
    @Override
    public final void onResponse(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
