/*
 * Receives track info for one AudioItem, clears the activity's current task and pending item, and
 * fills the track-info fields from the item's title and description. Artist, album and year come
 * from the info when it is present. It then resets the scroll position and swaps dialog 3 for
 * dialog 2.
 */
package com.obvavik.shelat;

final class Audio137077TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio137077 activity;
    final AudioItem item;

    Audio137077TrackInfoLoadedCallback(Audio137077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info counts as no details, so artist, album and year are set to empty strings
        // rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
