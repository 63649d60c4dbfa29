package com.obvavik.shelat;

final class Audio95896$16 implements com.obvavik.shelat.StreamInfoTask2.DownloadListener {

    final Audio95896 audio;
    final AudioItem item;

    Audio95896$16(final Audio95896 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
    {
        Audio95896.access$3300(audio, item, trackInfo);
    }

    @Override
    public final void onError(String errorText, int stage)
    {
        // Only these two stages keep the error text. Errors at any other stage are ignored.
        if(stage == -3 || stage == -1)
        {
            audio.lastErrorHtml = errorText;
        }
    }
}
