/*
 * Shows the track-info dialog for one AudioItem with only its title and description and every
 * other field blank. Unlike the callback version, this one calls prepareTrackInfoView before the
 * fields are set and the views refreshed.
 */
package com.obvavik.shelat;

final class Audio93735$18 implements Runnable {
    final Audio93735 this$0;
    final AudioItem val$audioItem;

    Audio93735$18(Audio93735 audio93735, AudioItem audioItem) {
        this.this$0 = audio93735;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.prepareTrackInfoView();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
