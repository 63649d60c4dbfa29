/*
 * Shows the track-info dialog using only the AudioItem. It removes dialog 3, clears the owner's
 * loading state and prepares the dialog, then fills the title and description and blanks artist,
 * album, year and shoutcast. Views are refreshed before dialog 2 is shown.
 */
package com.obvavik.shelat;

final class TrackInfoDisplayTask implements Runnable {
    final Audio150727 owner;
    final AudioItem item;

    TrackInfoDisplayTask(Audio150727 enclosing,
                         AudioItem initItem) {
        owner = enclosing;
        item = initItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
