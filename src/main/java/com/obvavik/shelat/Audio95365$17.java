/*
 * Receives track info for one item and shows it. It closes dialog 3, detaches itself as the
 * activity's callback, fills the info fields from the item and the result, copies them to the
 * screen and opens dialog 2. A null result leaves artist, album and year empty, and the Shoutcast
 * field is always cleared.
 */
package com.obvavik.shelat;

final class Audio95365$17 implements TrackInfoCallback {
    final Audio95365 activity;
    final AudioItem item;

    Audio95365$17(Audio95365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.removeTrackInfoCallback();
        this.activity.infoTitle = this.item.title;
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.copyTrackInfoToGUI();
        this.activity.showingTrackInfo = true;
        this.activity.stopMessageEater();
        this.activity.showDialog(2);
    }
}
