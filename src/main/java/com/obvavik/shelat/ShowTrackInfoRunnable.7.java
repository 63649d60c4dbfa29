/*
 * Shows the track-info dialog using only the item's title and description. It removes dialog 3
 * first and blanks the artist, album, year and Shoutcast fields.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(Audio77651 audio77651, AudioItem audioitem)
    {
        owner = audio77651;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio77651.onTrackInfoReceived(owner);
        Audio77651.prepareTrackInfoDialog(owner);
        // The fields are set after prepareTrackInfoDialog and before applyTrackInfo, which reads
        // them.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio77651.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio77651 owner;
    final AudioItem item;
}
