/*
 * Fills the owner's track-info fields from a lookup result, then removes dialog 3 and shows dialog
 * 2.
 */
package com.obvavik.shelat;

// Callback after we've got information to display about the track we're playing
final class Audio92841$17 implements TrackInfoCallback {
    final Audio92841 owner;
    final AudioItem val$item;

    Audio92841$17(Audio92841 msradio, AudioItem audioitem) {
        owner = msradio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio92841.access$5300(owner);
        owner.trackInfoTitle = val$item.title;

        // A null result still shows the dialog, with a blank artist, album and year; the title and
        // description always come from the item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio92841.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio92841.access$5500(owner);
        owner.showDialog(2);
    }
}
