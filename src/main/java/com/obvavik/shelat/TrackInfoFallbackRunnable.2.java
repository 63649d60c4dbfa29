/*
 * Shows track info built only from the item itself: removes dialog 3, refreshes the favorite
 * button and image, fills title and description, blanks the other fields, updates the top title,
 * flags info as showing, then shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio119257 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio119257 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.displayFavoriteButton();
        audio.displayImage();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTopTitle();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
