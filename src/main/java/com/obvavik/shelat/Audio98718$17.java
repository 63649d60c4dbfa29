/*
 * Fills the outer Audio98718's track-info fields for one AudioItem, using empty artist, album and
 * year when trackInfo is null, then removes dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio98718$17 implements TrackInfoCallback {
    final Audio98718 audio;
    final AudioItem item;

    Audio98718$17(Audio98718 outer, AudioItem audioItem) {
        this.audio = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio98718.access$5300(this.audio);
        // Title and description always come from the item itself, never from trackInfo.
        audio.trackInfoTitle = this.item.title;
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
        audio.trackInfoDescription = this.item.description;
        Audio98718.access$5100(this.audio);
        audio.showingTrackInfo = true;
        Audio98718.access$5500(this.audio);
        audio.showDialog(2);
    }
}
