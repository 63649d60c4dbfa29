/*
 * Shows the track-info dialog without lookup data. It closes dialog 3, fills only the title and
 * description from the item with the other fields blank, and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio76101$18 implements Runnable {
    final Audio76101 owner;
    final AudioItem item;


    Audio76101$18(Audio76101 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio76101.access$5300(owner);
        Audio76101.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio76101.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
