/*
 * Receives the download result for one AudioItem and hands it with the item to Audio76137,
 * recording the HTML only for two error codes.
 */
package com.obvavik.shelat;

final class Audio76137$16 implements Downloader.DownloadListener {

    final Audio76137 audio;
    final AudioItem item;

    Audio76137$16(final Audio76137 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        Audio76137.access$3300(audio, this.item, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorResourceId) {
        // Only codes -3 and -1 store lastBadHtml; any other code is ignored.
        switch (errorResourceId) {
            case -3:
            case -1: {
                audio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
