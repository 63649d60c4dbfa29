/*
 * Shows track info for an item without any looked-up details. It fills only the item's title and
 * description, clears artist, album, year and the shoutcast field, and refreshes the views before
 * showing dialog 2.
 */
package com.obvavik.shelat;

final class Audio150726$18 implements Runnable {
    final Audio150726 this$0;
    final AudioItem val$item;

    Audio150726$18(Audio150726 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio150726.hideLoading(this.this$0);
        // Pending lookups are cancelled before the fields change, whereas the loaded-result
        // callback cancels them after updating the views.
        Audio150726.cancelPendingTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio150726.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
