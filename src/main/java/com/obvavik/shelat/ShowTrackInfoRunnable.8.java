/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then builds the track-info layout and shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio95159 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio95159 mainActivity, AudioItem item)
    {
        outer = mainActivity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.refreshOptionsMenu();
        outer.trackInfoTitle = item.title;
        // These are cleared rather than left holding an earlier track's values.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
