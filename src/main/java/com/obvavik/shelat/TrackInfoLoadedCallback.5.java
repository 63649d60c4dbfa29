/*
 * Shows the track-info dialog once track info arrives. It removes dialog 3 and clears loading,
 * then takes the title and description from the AudioItem. Artist, album and year come from info,
 * or are set to empty strings when info is null; shoutcast is always empty. Views are refreshed
 * and then dialog 2 is prepared and shown.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio150727 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio150727 enclosing,
                            AudioItem initItem) {
        owner = enclosing;
        item = initItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackTitle = item.title;
        // A null info still shows the dialog, with only the item's title and description filled
        // in.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
