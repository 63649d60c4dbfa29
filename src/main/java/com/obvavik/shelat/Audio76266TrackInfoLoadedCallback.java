/*
 * Handles track info arriving for one AudioItem: it closes dialog 3, clears the activity's current
 * task and pending item, copies the item's title and description and the fetched artist, album and
 * year into the activity's fields, then opens dialog 2 to show them.
 */
package com.obvavik.shelat;

final class Audio76266TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio76266 activity;
    final AudioItem item;
    
    Audio76266TrackInfoLoadedCallback(final Audio76266 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            // A null result still opens the dialog, with blank artist, album and year rather than
            // null or stale values.
            final String empty = "";
            this.activity.trackInfoArtist = empty;
            this.activity.trackInfoAlbum = empty;
            this.activity.trackInfoYear = empty;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // trackInfoShowing is set before showDialog so it runs with the flag already true.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
