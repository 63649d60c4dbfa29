/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and Shoutcast left empty. Unlike the TrackInfo callback, it refreshes the views
 * right after the reset, before the new fields are filled in.
 */
package com.obvavik.shelat;

final class Audio92837$18 implements Runnable

{
    Audio92837$18(Audio92837 audio, AudioItem audioitem)
    {
        owner= audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The refresh happens here, before the fields below are assigned, so at this point it
        // shows the reset values.
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle= item.title;
        owner.trackInfoArtist= "";
        owner.trackInfoAlbum= "";
        owner.trackInfoYear= "";
        owner.trackInfoShoutcast= "";
        owner.trackInfoDescription= item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo= true;
        owner.showDialog(2);
    }

    final Audio92837 owner;
    final AudioItem item;
}
