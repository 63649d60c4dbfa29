/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields instead of using fetched track details.
 */
package com.obvavik.shelat;

/* compiled from: Audio158112 */
final class Audio158112$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio158112 activity;

    Audio158112$18(Audio158112 audio158112, AudioItem audioItem) {
        this.activity = audio158112;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio158112.access$5300(this.activity);
        // Unlike Audio158112$17, access$5500 runs here before the fields are filled, not after
        // showingTrackInfo is set.
        Audio158112.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio158112.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
