/*
 * Fills the Audio119257 screen's track-info fields from a lookup result plus the item's own title
 * and description, then removes dialog 3, refreshes the title and image and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio119257 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio119257 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.displayFavoriteButton();
        audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings instead of failing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTopTitle();
        audio.showingTrackInfo = true;
        audio.displayImage();
        audio.showDialog(2);
    }
}
