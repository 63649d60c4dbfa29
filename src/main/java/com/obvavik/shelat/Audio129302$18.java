/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It clears
 * artist, album, year and shoutcast, closes dialog 3, and sets showingTrackInfo before showing the
 * dialog.
 */
package com.obvavik.shelat;

final class Audio129302$18
implements Runnable
{
    final Audio129302 this$0;
    final AudioItem item;

    Audio129302$18(Audio129302 audio129302, AudioItem audioItem)
    {
        this.this$0 = audio129302;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio129302.access$5300(this.this$0);
        Audio129302.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio129302.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
