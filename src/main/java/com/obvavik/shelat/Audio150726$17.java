/*
 * Fills the activity's track info fields from a loaded result and shows dialog 2. Title and
 * description always come from the item, while artist, album and year come from the result, or are
 * blank when it is null.
 */
package com.obvavik.shelat;

final class Audio150726$17 implements TrackInfoCallback {
    final Audio150726 this$0;
    final AudioItem val$item;

    Audio150726$17(Audio150726 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio150726.hideLoading(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The shoutcast field is cleared on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The views are refreshed only after every field is set, so they show this result's
        // values.
        Audio150726.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio150726.cancelPendingTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
