/*
 * Shows the item's title and description with every other track info field blank, removing dialog
 * 3 and showing dialog 2; unlike the callback, it refreshes the view before filling the fields.
 */
package com.obvavik.shelat;

final class Audio111098$18 implements Runnable {
    final Audio111098 audio;
    final AudioItem item;

    Audio111098$18(Audio111098 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
