/*
 * Delivers fetched track info for one item into an Audio153899 instance and asks it to show dialog
 * 2. The fetch fields currentTask and pendingItem are cleared first. Title and description always
 * come from the item, the shoutcast text is always emptied, and a null trackInfo leaves artist,
 * album and year as empty strings.
 */
package com.obvavik.shelat;

final class Audio153899TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio153899 audio;
    final AudioItem item;

    Audio153899TrackInfoLoadedCallback(final Audio153899 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info is shown in dialog 2.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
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
        audio.showDialog(2);
    }

}
