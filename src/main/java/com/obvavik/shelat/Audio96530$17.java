/*
 * Fills the activity's track fields from received track info and then shows the track dialog, in
 * that order so the views are current before dialog 2 appears.
 */
package com.obvavik.shelat;

final class Audio96530$17 implements TrackInfoCallback {
    final Audio96530 this$0;

    final AudioItem item;

    Audio96530$17(Audio96530 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields cleared before anything new is written.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.item.title;
        // A null result leaves artist, album and genre blank rather than showing the previous
        // track's values; title and path always come from the item.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoShowing = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
