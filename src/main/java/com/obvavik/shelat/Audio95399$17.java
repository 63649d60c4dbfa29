package com.obvavik.shelat;

final class Audio95399$17 implements TrackInfoCallback
{

    Audio95399$17(Audio95399 audio95399, AudioItem audioitem)
    {
        owner = audio95399;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio95399.access$5300(owner);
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
        Audio95399.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio95399.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio95399 owner;
    final AudioItem item;
}
