/*
 * Fallback for one item that opens dialog 2 with only the item's title and description, setting
 * the other track info fields empty.
 */
package com.obvavik.shelat;

final class Audio77652$18 implements Runnable {
    final Audio77652 activity;
    final AudioItem item;

    Audio77652$18(final Audio77652 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearInfoThread();
        // Here the dialog is prepared before the fields below are assigned, the reverse of the
        // order in Audio77652$17.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.storeTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
