/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and shoutcast, after removing dialog 3. Unlike the metadata callback, it refreshes
 * the display before setting the fields, not after.
 */
package com.obvavik.shelat;

final class Audio129280$18 implements Runnable {

    Audio129280$18(Audio129280 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.updateTrackInfoDisplay();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio129280 audio;
    private final AudioItem item;
}
