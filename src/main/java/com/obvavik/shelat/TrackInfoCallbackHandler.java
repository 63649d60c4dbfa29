/*
 * Copies a tag lookup's result for one item, plus the item's own title and description, into the
 * screen's track-info fields, clears the finished task and pending item, then removes dialog 3 and
 * shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio89685 audio;
    private final AudioItem item;

    TrackInfoCallbackHandler(Audio89685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.loaderTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null means the tags could not be read, so the three tag fields are blanked.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.supportInvalidateOptionsMenu();
        audio.showDialog(2);
    }
}
