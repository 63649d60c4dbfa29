/*
 * Receives metadata for one item and fills the owner's info fields before showing dialog 2. It
 * first dismisses dialog 3 and clears currentTask and pendingItem. Title and description come from
 * the item, and artist, album and year come from the result, or are blank when the result is null.
 */
package com.obvavik.shelat;

final class AudioTrackInfoCallback implements TrackInfoCallback 
{
    final Audio95406 owner;
    final AudioItem item;

    AudioTrackInfoCallback(Audio95406 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;

        owner.infoTitle = item.title;

        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;

        owner.showDialog(2);
    }
}
