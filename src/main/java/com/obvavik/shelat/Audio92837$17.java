/*
 * Fills the owner's track-info fields when lookup data arrives for one AudioItem. It closes dialog
 * 3 and opens dialog 2 once the fields are set. Title and description always come from the item,
 * while artist, album and year come from the TrackInfo, or are empty strings when it is null.
 */
package com.obvavik.shelat;

final class Audio92837$17 implements TrackInfoCallback

{
    Audio92837$17(Audio92837 audio, AudioItem audioitem)
    {
        owner= audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 first, then clears the old fields before the new values are written.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle= item.title;
        if(trackinfo != null)
            owner.trackInfoArtist= trackinfo.artist;
        else
            owner.trackInfoArtist= "";
        if(trackinfo != null)
            owner.trackInfoAlbum= trackinfo.album;
        else
            owner.trackInfoAlbum= "";
        if(trackinfo != null)
            owner.trackInfoYear= trackinfo.year;
        else
            owner.trackInfoYear= "";
        // The Shoutcast field is always cleared because TrackInfo does not supply it here.
        owner.trackInfoShoutcast= "";
        owner.trackInfoDescription= item.description;
        // The views are refreshed only after every field is set and applied, and dialog 2 is shown
        // last.
        owner.applyTrackInfo();
        owner.showingTrackInfo= true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }

    final Audio92837 owner;
    final AudioItem item;
}
