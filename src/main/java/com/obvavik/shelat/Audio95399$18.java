package com.obvavik.shelat;

/**
 * Shows the same dialog 2 as Audio95399$17 but with no lookup data. Only the title and description
 * are filled in.
 */
final class Audio95399$18 implements Runnable
{

    Audio95399$18(Audio95399 audio95399, AudioItem audioitem)
    {
        owner = audio95399;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio95399.access$5300(owner);
        Audio95399.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio95399.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio95399 owner;
    final AudioItem item;
}
