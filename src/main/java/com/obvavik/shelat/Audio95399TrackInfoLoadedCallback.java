/*
 * Fills the owner's track-info fields for one AudioItem, removes dialog 3, clears the pending task
 * and item, and shows dialog 2 scrolled to the top. Title and description come from the item;
 * artist, album and year come from the lookup result, or are empty strings when it is null.
 */
package com.obvavik.shelat;

final class Audio95399TrackInfoLoadedCallback implements TrackInfoCallback
{

    Audio95399TrackInfoLoadedCallback(Audio95399 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if(null != info)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio95399 owner;
    final AudioItem item;
}
