/*
 * Copies the track info read for one item into the activity's track fields, then replaces dialog 3
 * with dialog 2. The item supplies the title and description. info supplies artist, album and
 * year.
 */
package com.obvavik.shelat;

final class Audio153924TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio153924 audio;
    final AudioItem item;

    Audio153924TrackInfoLoadedCallback(Audio153924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier item do not remain.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The comment is always cleared, even when info is present.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
