/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and the shoutcast field as empty strings.
 */
package com.obvavik.shelat;

final class Audio132617$18 implements Runnable {
    final Audio132617 this$0;
    final AudioItem val$item;

    Audio132617$18(Audio132617 audio132617, AudioItem audioItem) {
        this.this$0 = audio132617;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio132617.access$5300(this.this$0);
        // Unlike in Audio132617$17, access$5500 runs here before the fields are set and before
        // showingTrackInfo becomes true.
        Audio132617.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio132617.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
