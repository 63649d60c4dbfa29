/*
 * Callback that, when track info arrives, swaps dialog 3 for dialog 2 after filling the owner's
 * track fields from the item and the fetched info.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio95899 this$0;

    TrackInfoCallbackListener(Audio95899 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void trackInfoFetched(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio95899.access$5300(this$0);
        this$0.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank and only title
        // and url set.
        if(trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        Audio95899.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio95899.access$5500(this$0);
        this$0.showDialog(2);
    }
}
