/*
 * Fills the owning Audio129264's track info fields from a TrackInfo callback for one audio item,
 * then shows the track info views and dialog 2.
 */
package com.obvavik.shelat;

final class Audio129264$17 implements TrackInfoCallback {
    final Audio129264 this$0;
    final AudioItem val$audioItem;

    Audio129264$17(Audio129264 audio129264, AudioItem audioitem) {
        this$0 = audio129264;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings; title and description always come from the audio item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showTrackInfoViews();
        this$0.showDialog(2);
    }
}
