package com.obvavik.shelat;

/**
 * Fills the activity's track-info fields from the lookup result and the item, then shows dialog 2
 * in place of dialog 3.
 */
final class Audio76266TrackInfoLoadedCallback implements TrackInfoCallback {
    final /* synthetic */ Audio76266 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76266TrackInfoLoadedCallback(final Audio76266 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty, while the title and description still
        // come from the item.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            final Audio76266 activity = this.this$0;
            final String empty = "";
            activity.trackInfoArtist = empty;
            this.this$0.trackInfoAlbum = empty;
            this.this$0.trackInfoYear = empty;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // trackInfoShowing is set before showDialog so it runs with the flag already true.
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
