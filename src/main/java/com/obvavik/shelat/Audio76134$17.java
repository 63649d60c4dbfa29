/*
 * Fills Audio76134's track-info fields once a lookup completes, then removes dialog 3 and shows
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * trackInfo, or are empty strings when it is null, and the shoutcast field is always blanked.
 */
package com.obvavik.shelat;

final class Audio76134$17 implements TrackInfoCallback
{
    final Audio76134 this$0;
    final AudioItem val$item;
    
    Audio76134$17(final Audio76134 activity, final AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio76134.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio76134.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio76134.access$5500(this$0);
        this$0.showDialog(2);
    }
}
