/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item using only its title and
 * description, with artist, album, year and shoutcast cleared to empty strings.
 */
package com.obvavik.shelat;

final class Audio132629$18 implements Runnable {
    final Audio132629 audio;
    final AudioItem item;

    Audio132629$18(Audio132629 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio132629.access$5300(audio);
        Audio132629.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio132629.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
