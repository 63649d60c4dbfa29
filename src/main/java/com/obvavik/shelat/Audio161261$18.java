/*
 * Replaces dialog 3 with dialog 2 showing only the AudioItem's title and description, with artist,
 * album, year and shoutcast set empty.
 */
package com.obvavik.shelat;

final class Audio161261$18
    implements java.lang.Runnable
{

    Audio161261$18(Audio161261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Listeners are notified here, before the fields are filled, whereas Audio161261$17
        // notifies only after refreshing the view.
        activity.notifyTrackInfoChanged();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio161261 activity;
    final AudioItem item;
}
