/*
 * Runnable that swaps dialog 3 for dialog 2 after filling the owner's track fields with the item's
 * title and url and blank metadata.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio95899 this$0;

    ShowTrackInfoRunnable(Audio95899 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio95899.access$5300(this$0);
        Audio95899.access$5500(this$0);
        this$0.trackTitle = item.title;
        // Artist, album, genre and comment are cleared so values from a previously shown track do
        // not remain.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        Audio95899.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
