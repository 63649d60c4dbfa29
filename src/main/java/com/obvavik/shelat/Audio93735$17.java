/*
 * Fills the activity's track-info fields for one AudioItem when a TrackInfoCallback fires, and
 * switches from dialog 3 to dialog 2. The title and description always come from the item, while
 * artist, album and year come from the result, or are blank when it is null.
 */
package com.obvavik.shelat;

final class Audio93735$17 implements TrackInfoCallback {
    final Audio93735 this$0;
    final AudioItem val$audioItem;

    Audio93735$17(Audio93735 audio93735, AudioItem audioItem) {
        this.this$0 = audio93735;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so no value from an earlier item carries over.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The fields are assigned before the views are refreshed, so the dialog shows this item's
        // values.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoView();
        this.this$0.showDialog(2);
    }
}
