package com.obvavik.shelat;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final AudioPlayerActivity audio;
    private final AudioItem item;

    ShowTrackInfoCallback(AudioPlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.showLoadingMenuItem();
        audio.title = item.title;
        // Without track info, artist, album and year are cleared rather than kept from the
        // previous track.
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        // Cleared whether or not track info arrived.
        audio.shoutcast = "";
        audio.description = item.description;
        audio.updateTrackInfoView();
        audio.showingInfo = true;
        audio.refreshOptionsMenu();
        audio.showDialog(2);
    }
}
