/*
 * Callback for one AudioItem's track info download; a result is passed, together with that item,
 * to a method of the owning Audio98723.
 */
package com.obvavik.shelat;

final class Audio98723$16 implements TrackInfoDownloader.DownloadListener {

    final Audio98723 this$0;

    final AudioItem val$a;

    Audio98723$16(Audio98723 audio, AudioItem item) {

        this$0 = audio;
        val$a = item;

    }

    @Override
    public final void onResult(TrackInfo2 trackinfo) {

        Audio98723.access$3300(this$0, val$a, trackinfo);
    }

    @Override
    public final void onError(String html, int responseCode) {

        // Any other error code is ignored, leaving lastHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this$0.lastHtml = html;
        }
    }
}
