/*
 * Handles a finished track-info lookup. It closes dialog 3, fills the owner's track-info fields
 * from the item and the lookup result, marks the owner as showing track info, and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio76101$17 implements TrackInfoCallback {
    final Audio76101 owner;
    final AudioItem item;


    Audio76101$17(Audio76101 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio76101.access$5300(owner);

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank instead of
        // missing.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio76101.access$5100(owner);

        owner.showingTrackInfo = true;
        Audio76101.access$5500(owner);
        owner.showDialog(2);
    }
}
