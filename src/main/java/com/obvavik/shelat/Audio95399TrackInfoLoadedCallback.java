package com.obvavik.shelat;

final class Audio95399TrackInfoLoadedCallback implements TrackInfoCallback
{

    Audio95399TrackInfoLoadedCallback(Audio95399 audio95399, AudioItem audioitem)
    {
        owner = audio95399;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog shows only the title
        // and description.
        if(null != trackinfo)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared for playlist items.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio95399 owner;
    final AudioItem item;
}
