/*
 * Shows dialog 2 for one track without any fetched details: the title and description come from
 * the item and every other field is cleared.
 */
package com.obvavik.shelat;

final class Audio94198$18 implements Runnable {
    final Audio94198 activity;
    final AudioItem item;

    Audio94198$18(Audio94198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.setupSleepTimer();
        // The artist, album, year and shoutcast fields are emptied so that data from an earlier
        // track is not shown.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
