/*
 * Shows dialog 2 for an item without any loaded info: only the title and description are filled,
 * every other track-info field is emptied, and dialog 3 is removed first.
 */
package com.obvavik.shelat;

final class Audio93300$18 implements Runnable {
    private final AudioItem item;
    private final Audio93300 audio;

    Audio93300$18(Audio93300 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateCurrentPosition();
        audio.stopScrollingLabels();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTextViewsTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
