/*
 * Track-info callback for one item: it closes dialog 3, refreshes the images, fills the activity's
 * track-info fields and then shows dialog 2. Title and description always come from the item, and
 * artist, album and year come from the result.
 */
package com.obvavik.shelat;

final class Audio111278$17 implements TrackInfoCallback {
    final Audio111278 activity;
    final AudioItem item;

    Audio111278$17(Audio111278 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.updateImageViews();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // item.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTextAccessibilityDelegate();
        this.activity.showingTrackInfo = true;
        this.activity.enableTrackInfoControls();
        this.activity.showDialog(2);
    }
}
