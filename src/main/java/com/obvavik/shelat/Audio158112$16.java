/*
 * Forwards track-info download results for one AudioItem to an Audio158112 activity: a downloaded
 * TrackInfo2 is shown for that item, and some page-load codes keep the page text on the activity.
 */
package com.obvavik.shelat;

/* compiled from: Audio158112 */
final class Audio158112$16 implements TrackInfoFetcher.DownloadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio158112 activity;

    Audio158112$16(Audio158112 audio158112, AudioItem audioItem) {
        this.activity = audio158112;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onPageLoaded(String str, int i) {
        // Only codes -3 and -1 store the page text in lastHtml; any other code leaves the last
        // stored text in place.
        if (i == -3 || i == -1) {
            this.activity.lastHtml = str;
        }
    }
}
