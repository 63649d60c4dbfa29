package com.obvavik.shelat;

/**
 * Shows the track-info dialog with only the item's title and description, and all other fields
 * empty.
 */
final class Audio76266NoTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio76266 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76266NoTrackInfoRunnable(final Audio76266 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        final Audio76266 activity = this.this$0;
        final String empty = "";
        activity.trackInfoArtist = empty;
        this.this$0.trackInfoAlbum = empty;
        this.this$0.trackInfoYear = empty;
        this.this$0.trackInfoShoutcast = empty;
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
