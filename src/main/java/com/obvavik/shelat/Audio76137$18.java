/*
 * Removes dialog 3 and shows dialog 2 for one item with only its title and description, blanking
 * the artist, album, year and shoutcast fields.
 */
package com.obvavik.shelat;

final class Audio76137$18 implements Runnable {

    final Audio76137 audio;
    final AudioItem item;

    Audio76137$18(final Audio76137 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio76137.access$5300(audio);
        Audio76137.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio76137.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
