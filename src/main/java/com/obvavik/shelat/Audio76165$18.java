/*
 * Shows dialog 2 for the item with only the title and description filled, after closing dialog 3
 * and the progress indicator.
 */
package com.obvavik.shelat;

final class Audio76165$18
implements Runnable {
    final AudioItem item;
    final Audio76165 activity;

    Audio76165$18(Audio76165 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoProgress();
        // The dialog is prepared here before the fields are set, the reverse of the order in the
        // callback path.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
