package com.obvavik.shelat;

final class Audio153924$17 implements TrackInfoListener {
    final Audio153924 audio;
    final AudioItem item;

    Audio153924$17(Audio153924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio153924.access$5300(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackGenre = info.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always cleared, even when info is present.
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio153924.access$5100(audio);
        audio.trackInfoLoaded = true;
        Audio153924.access$5500(audio);
        audio.showDialog(2);
    }
}
