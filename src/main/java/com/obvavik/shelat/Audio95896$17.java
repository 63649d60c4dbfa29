package com.obvavik.shelat;

final class Audio95896$17 implements TrackInfoCallback
{

    final Audio95896 audio;
    final AudioItem item;

    Audio95896$17(final Audio95896 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio95896.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A missing result blanks artist, album and year instead of leaving them null. Title and
        // description always come from the item.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95896.access$5100(audio);
        // The flag is set before showDialog(2), after the fields are filled.
        audio.showingTrackInfo = true;
        Audio95896.access$5500(audio);
        audio.showDialog(2);
    }
}
