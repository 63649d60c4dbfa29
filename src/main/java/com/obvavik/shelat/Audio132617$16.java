/*
 * Receives download results from StreamInfoTask2 for one AudioItem on behalf of an Audio132617.
 * Track info is passed on with that item, and the response text of codes -3 and -1 is kept on the
 * outer object.
 */
package com.obvavik.shelat;

final class Audio132617$16 implements StreamInfoTask2.DownloadListener {
    final Audio132617 this$0;
    final AudioItem val$item;

    Audio132617$16(Audio132617 audio132617, AudioItem audioItem) {
        this.this$0 = audio132617;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
		// Hands the outer object, the captured item and the new info to Audio132617.access$3300.
		Audio132617.access$3300(this.this$0, this.val$item, trackInfo2);
    }

    @Override
    public final void onResponse(String response, int responseCode) {
		// Any other response code leaves lastFailedHtml as it was.
		if (responseCode == -3 || responseCode == -1) {
			this.this$0.lastFailedHtml = response;
		}
    }
}
