/*
 * Callback that removes dialog 3 and fills the owner's track-info fields, with title and
 * description taken from the AudioItem and artist, album and year from the TrackInfo; it then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio96553 owner;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio96553 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo pTrackInfo) {
        owner.removeDialog(3);
        Audio96553.access$5300(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (pTrackInfo != null) {
            owner.trackInfoArtist = pTrackInfo.artist;
            owner.trackInfoAlbum = pTrackInfo.album;
            owner.trackInfoYear = pTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio96553.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio96553.access$5500(owner);
        owner.showDialog(2);
    }

}
