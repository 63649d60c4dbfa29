/*
 * Callback that replaces dialog 3 with dialog 2 to show the info for one track. It fills the
 * activity's track-info fields from the item and, when present, from the TrackInfo, then prepares
 * the text and marks the info as showing.
 */
package com.obvavik.shelat;

final class Audio94198$17 implements TrackInfoCallback {
    final Audio94198 activity;
    final AudioItem item;

    Audio94198$17(Audio94198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo clears the artist, album and year fields, so values from an earlier
        // track do not stay on screen.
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
        // The text is built only after every field is set, so it is built from this track's data.
        this.activity.prepareTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.setupSleepTimer();
        this.activity.showDialog(2);
    }
}
