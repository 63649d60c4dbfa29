/*
 * Shows dialog 2 for an item with only its title and description, clearing the artist, album, year
 * and Shoutcast fields after removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio98718$18 implements Runnable {
    final Audio98718 audio;
    final AudioItem item;

    Audio98718$18(Audio98718 outer, AudioItem audioItem) {
        this.audio = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio98718.access$5300(this.audio);
        // Unlike Audio98718$17, access$5500 runs here before the fields are set rather than after.
        Audio98718.access$5500(this.audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio98718.access$5100(this.audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
