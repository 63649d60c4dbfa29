/*
 * Fills the activity's track-info fields with only the item's title and description, blanks the
 * rest, clears the pending lookup, and swaps dialog 3 for dialog 2.
 */
package com.obvavik.shelat;

/**
 * Shows the track-info dialog with only the item's title and description, and all other fields
 * empty.
 */
final class Audio76266NoTrackInfoRunnable implements Runnable {
    final Audio76266 activity;
    final AudioItem item;
    
    Audio76266NoTrackInfoRunnable(final Audio76266 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both are cleared so the finished lookup is no longer tracked as pending.
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        final String empty = "";
        this.activity.trackInfoArtist = empty;
        this.activity.trackInfoAlbum = empty;
        this.activity.trackInfoYear = empty;
        this.activity.trackInfoShoutcast = empty;
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
