package com.obvavik.shelat;

/**
 * A null result clears artist, album and genre so values from an earlier track are not shown.
 */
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
        owner.stopTrackInfoRequest();

        owner.infoTitle = item.title;

        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoComment = "";
        owner.infoPath = item.path;

        owner.updateTrackInfoViews();
        // The flag is set before refreshTrackInfoState so the refresh sees the ready state.
        owner.trackInfoReady = true;
        owner.refreshTrackInfoState();

        owner.showDialog(2);
    }
}
