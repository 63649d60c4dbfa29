/*
 * Fallback that fills the same track-info fields with the item's title and description and blanks
 * the rest, then replaces dialog 3 with dialog 2. Unlike the callback path, access$5500 runs
 * before the fields are set.
 */
package com.obvavik.shelat;

final class Audio76134$18 implements Runnable
{
    final Audio76134 this$0;
    final AudioItem val$item;
    
    Audio76134$18(final Audio76134 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio76134.access$5300(this$0);
        Audio76134.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio76134.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
