package com.obvavik.shelat;

/**
 * Shows the info dialog with only title and path; the other fields are cleared.
 */
final class AudioTrackInfoReady implements Runnable 
{
    final Audio95406 owner;
    final AudioItem item;

    AudioTrackInfoReady(Audio95406 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        // Here refreshing happens before trackInfoReady becomes true.
        owner.refreshTrackInfoState();

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;

        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
