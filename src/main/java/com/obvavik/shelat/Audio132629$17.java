/*
 * Callback that removes dialog 3, fills the track-info fields from a TrackInfo for one item, then
 * shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio132629$17 implements TrackInfoCallback {
    final Audio132629 audio;
    final AudioItem item;

    Audio132629$17(Audio132629 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio132629.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings;
        // title and description come from the item either way.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio132629.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio132629.access$5500(audio);
        audio.showDialog(2);
    }
}
