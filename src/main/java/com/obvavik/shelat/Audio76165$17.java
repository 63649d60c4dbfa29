/*
 * Once track info arrives, closes dialog 3 and the progress indicator, fills the activity's
 * track-info fields from the item and the result, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio76165$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio76165 activity;

    Audio76165$17(Audio76165 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // an earlier track are not left showing.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
