/*
 * Fills the track info fields of Audio76137 for one item from a TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the result.
 */
package com.obvavik.shelat;

final class Audio76137$17 implements TrackInfoCallback {

    final Audio76137 audio;
    final AudioItem item;

    Audio76137$17(final Audio76137 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio76137.access$5300(audio);
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio76137.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio76137.access$5500(audio);
        audio.showDialog(2);
    }
}
