/*
 * Takes the track info delivered for one item, copies it into the activity's fields, then builds
 * the layout and shows dialog 2. Title and description always come from the item, never from the
 * delivered info.
 */
package com.obvavik.shelat;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
    final Audio95159 outer;
    final AudioItem item;

    TrackInfoCallbackListener(Audio95159 mainActivity, AudioItem item)
    {
        outer = mainActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than kept
        // from an earlier track.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setupTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.refreshOptionsMenu();
        outer.showDialog(2);
    }
}
