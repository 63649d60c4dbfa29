/*
 * Fills the activity's track-info fields for one AudioItem when a TrackInfoCallback reports its
 * result, then replaces dialog 3 with dialog 2.
 */
package com.obvavik.shelat;

/* compiled from: Audio158112 */
final class Audio158112$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio158112 activity;

    Audio158112$17(Audio158112 audio158112, AudioItem audioItem) {
        this.activity = audio158112;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio158112.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog: artist, album and year become empty strings,
        // while title and description still come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so no value from an earlier item is left
        // behind.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio158112.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio158112.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
