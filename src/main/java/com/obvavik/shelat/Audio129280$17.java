/*
 * Fills Audio129280's track-info fields from fetched metadata for one item, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item, and a null result still
 * opens the dialog, with artist, album and year blanked.
 */
package com.obvavik.shelat;

final class Audio129280$17 implements TrackInfoCallback {

    Audio129280$17(Audio129280 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDisplay();
        audio.showDialog(2);
    }

    private final Audio129280 audio;
    private final AudioItem item;
}
