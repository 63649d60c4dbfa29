/*
 * Shows dialog 2 for an item without any looked-up details: the title and description come from
 * the item, and artist, album, year and shoutcast are blanked. These are the same fields
 * Audio111278$17 fills.
 */
package com.obvavik.shelat;

final class Audio111278$18 implements Runnable {
    final Audio111278 activity;
    final AudioItem item;

    Audio111278$18(Audio111278 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.updateImageViews();
        // Unlike Audio111278$17, this enables the controls before filling the fields.
        this.activity.enableTrackInfoControls();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTextAccessibilityDelegate();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
