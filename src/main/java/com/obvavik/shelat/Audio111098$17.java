/*
 * Fills the track info fields when info arrives: title and description come from the item, and
 * artist, album and year come from trackInfo. It then applies the fields, marks them as shown and
 * refreshes the view, swapping dialog 3 for dialog 2.
 */
package com.obvavik.shelat;

final class Audio111098$17 implements TrackInfoCallback {
    final Audio111098 audio;
    final AudioItem item;

    Audio111098$17(Audio111098 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
