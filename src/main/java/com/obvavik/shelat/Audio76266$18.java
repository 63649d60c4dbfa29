package com.obvavik.shelat;

/**
 * Shows the track-info dialog with only the item's title and description, and all other fields
 * empty.
 */
final class Audio76266$18 implements Runnable {
    final /* synthetic */ Audio76266 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76266$18(final Audio76266 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio76266.clearTrackInfo(this.this$0);
        // Unlike the TrackInfoCallback path, prepareTrackInfo runs here before the fields are
        // filled in.
        Audio76266.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        final Audio76266 activity = this.this$0;
        final String empty = "";
        activity.trackInfoArtist = empty;
        this.this$0.trackInfoAlbum = empty;
        this.this$0.trackInfoYear = empty;
        this.this$0.trackInfoShoutcast = empty;
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio76266.refreshTrackInfo(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
