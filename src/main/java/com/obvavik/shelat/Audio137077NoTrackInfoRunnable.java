/*
 * Ends a track-info request that has no downloaded details. It clears the activity's current task
 * and pending item, and fills the info fields from the item's title and description with the other
 * fields left blank. It then resets the scroll position and swaps dialog 3 for dialog 2.
 */
package com.obvavik.shelat;

final class Audio137077NoTrackInfoRunnable implements Runnable {
    final Audio137077 activity;
    final AudioItem item;

    Audio137077NoTrackInfoRunnable(Audio137077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
