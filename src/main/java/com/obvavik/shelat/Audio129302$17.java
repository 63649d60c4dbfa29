/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the owner's track-info fields
 * from the item's title and description plus the returned artist, album and year, then sets
 * showingTrackInfo and shows dialog 2. The shoutcast field is always cleared.
 */
package com.obvavik.shelat;

final class Audio129302$17
implements TrackInfoCallback
{
    final Audio129302 this$0;
    final AudioItem item;

    Audio129302$17(Audio129302 audio129302, AudioItem audioItem)
    {
        this.this$0 = audio129302;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Audio129302.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio129302.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio129302.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
