/*
 * Relays a download's outcome for one AudioItem to its Audio77651 owner and keeps the HTML
 * reported with status -3 or -1 on the owner.
 */
package com.obvavik.shelat;

final class DownloadCallback implements Downloader.DownloadListener
{
    DownloadCallback(Audio77651 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // The owner and item fixed at construction go to the static handler with the result.
        Audio77651.handleDownloadResult(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String html, int status)
    {
        if (status == -3 || status == -1)
            owner.lastBadHtml = html;
    }

    final Audio77651 owner;
    final AudioItem item;
}
