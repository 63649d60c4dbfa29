/*
 * A callback that removes dialog 3, resets outer's track-info fields and refills them when info
 * loads, then marks info as showing, hides progress and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio102380 outer;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio102380 audio102380, AudioItem audioitem) {
        outer = audio102380;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo(); // trackinfo reset karvi
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item. A null trackinfo gives empty artist,
        // album and year, so populateTrackInfo still gets non-null strings.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        outer.hideProgress();
        outer.showDialog(2);
    }


}
