/*
 * Shows the track dialog with only the item's title and path, leaving artist, album, genre and
 * comment blank.
 */
package com.obvavik.shelat;

final class Audio96530$18 implements Runnable {
    final Audio96530 this$0;

    final AudioItem item;

    Audio96530$18(Audio96530 audio, AudioItem item) {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Unlike the track-info callback, this prepares the dialog before the fields are filled
        // and the views updated.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
