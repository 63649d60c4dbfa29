/*
 * Fills the owner's track-info fields from a fetched TrackInfo, removing dialog 3 and then showing
 * dialog 2. The title and description always come from the item.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    TrackInfoLoadedCallback(Audio77651 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio77651.onTrackInfoReceived(owner);
        owner.trackInfoTitle = item.title;
        // A null info blanks the artist, album and year, so the dialog is still shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio77651.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        // Prepared after the fields are applied, unlike ShowTrackInfoRunnable, which prepares
        // before setting them.
        Audio77651.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audio77651 owner;
    final AudioItem item;
}
