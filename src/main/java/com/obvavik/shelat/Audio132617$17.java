/*
 * Fills the outer Audio132617's track-info fields from a TrackInfo callback for one AudioItem,
 * removing dialog 3 first and showing dialog 2 last. Title and description always come from the
 * item. Artist, album and year come from the result, or become empty strings when it is null.
 */
package com.obvavik.shelat;

final class Audio132617$17 implements TrackInfoCallback {
    final Audio132617 this$0;
    final AudioItem val$item;

    Audio132617$17(Audio132617 audio132617, AudioItem audioItem) {
        this.this$0 = audio132617;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio132617.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // access$5100 runs after all fields are set and before showingTrackInfo becomes true.
        Audio132617.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio132617.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
