/*
 * Receives track info for one AudioItem, fills the activity's info fields from it and from the
 * item, then replaces dialog 3 with dialog 2 to show them.
 */
package com.obvavik.shelat;

final class Audio161261$17 implements TrackInfoCallback
{
    final Audio161261 activity;
    final AudioItem item;

    Audio161261$17(Audio161261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.infoTitle = this.item.title;
        // Without a result, artist, album and year are set empty; title and description come from
        // the item either way, and the shoutcast field is always empty.
        if (result != null)
        {
            this.activity.infoArtist = result.artist;
            this.activity.infoAlbum = result.album;
            this.activity.infoYear = result.year;
        }else{
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        // The view is refreshed and the flag set before listeners are notified and dialog 2 is
        // shown.
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.notifyTrackInfoChanged();
        this.activity.showDialog(2);
    }
}
