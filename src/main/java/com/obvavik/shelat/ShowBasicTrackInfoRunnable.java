/*
 * Runnable that shows the owner's track info using only the AudioItem: it removes dialog 3, calls
 * the owner's helpers, blanks artist, album, year and Shoutcast, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.obvavik.shelat;

final class ShowBasicTrackInfoRunnable implements Runnable {
    final Audio96553 owner;
    final AudioItem audioItem;

    ShowBasicTrackInfoRunnable(Audio96553 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Audio96553.access$5300(owner);
        Audio96553.access$5500(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio96553.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
