/*
 * Download listener tied to one Audio150821 activity and one AudioItem. It passes a completed
 * TrackInfo2 to the activity's access$3300 with that item. On error it keeps the HTML in
 * lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio150821$16 implements StreamInfoTask2.DownloadListener {
    final Audio150821          audio;
    final AudioItem audioItem;

    Audio150821$16(final Audio150821 aActivity, final AudioItem aValue) {
        audio = aActivity;
        audioItem = aValue;
    }

    @Override
    public final void onDownloadComplete(final TrackInfo2 aTI) {
        audio.access$3300(audio, audioItem, aTI);
    }

    @Override
    public final void onDownloadError(final String aHtml, final int aReason) {
        // Only reason codes -3 and -1 store the HTML; other errors are ignored.
        if (aReason == -3 || aReason == -1) {
            audio.lastBadHtml = aHtml;
        }
    }
}
