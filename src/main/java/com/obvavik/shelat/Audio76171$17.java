/*
 * Callback for a track-info lookup: closes dialog 3 and the progress indicator, fills the owner's
 * track-info fields from the result or with blanks when it is null, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio76171$17 implements TrackInfoCallback {
    final Audio76171 owner;
    final AudioItem item;

    Audio76171$17(Audio76171 audio76171, AudioItem audioitem) {
        owner = audio76171;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
    	owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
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
        owner.trackInfoDescription = item.description;
        // Fields are filled first because the dialog is prepared and shown from them.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}
