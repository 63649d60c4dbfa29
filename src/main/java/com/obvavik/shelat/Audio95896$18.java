package com.obvavik.shelat;

final class Audio95896$18 implements Runnable
{

    final Audio95896 audio;
    final AudioItem item;

    Audio95896$18(final Audio95896 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio95896.access$5300(audio);
        Audio95896.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio95896.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
