/*
 * Download callback bound to one activity and one audio item. A successful lookup is passed to
 * Audio150726.showTrackInfo, while a failure only stores the returned HTML.
 */
package com.obvavik.shelat;

final class Audio150726$16 implements StreamInfoTask2.DownloadListener {
    final Audio150726 this$0;
    final AudioItem val$item;

    Audio150726$16(Audio150726 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackInfo) {
        Audio150726.showTrackInfo(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code leaves the
        // activity unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }

        this.this$0.lastBadHtml = html;
    }
}
