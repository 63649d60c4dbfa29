/*
 * Shows the item's title and description in dialog 2 with every other info field blank, after
 * closing dialog 3 and dropping the pending track info callback, matching what the track info
 * callback does for a null result.
 */
package com.obvavik.shelat;

final class Audio95365$18 implements Runnable {
    final Audio95365 activity;
    final AudioItem item;

    Audio95365$18(Audio95365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.removeTrackInfoCallback();
        this.activity.stopMessageEater();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.copyTrackInfoToGUI();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
