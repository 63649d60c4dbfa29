package com.obvavik.shelat;

/**
 * Shows the same dialog 2 as Audio95399TrackInfoLoadedCallback but with no lookup data. Only the
 * title and description are filled in.
 */
final class Audio95399NoTrackInfoRunnable implements Runnable
{

    Audio95399NoTrackInfoRunnable(Audio95399 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio95399 owner;
    final AudioItem item;
}
