/*
 * Fills the Audio93300 track-info fields from the item and the loaded info, then shows dialog 2
 * after removing dialog 3, refreshing the position and stopping the scrolling labels.
 */
package com.obvavik.shelat;

final class Audio93300$17 implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio93300 audio;

    Audio93300$17(Audio93300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.updateCurrentPosition();
        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTextViewsTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.stopScrollingLabels();
        audio.showDialog(2);
    }
}
