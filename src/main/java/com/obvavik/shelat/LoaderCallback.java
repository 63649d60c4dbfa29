/*
 * Handles one item's track-info result: it clears the screen's loader task and pending track,
 * fills the screen's track-info fields from the item and the result, then rebuilds the options
 * menu and shows dialog 2.
 */
package com.obvavik.shelat;

final class LoaderCallback implements TrackInfoCallback
{

    final Audio95896 audio;
    final AudioItem item;

    LoaderCallback(final Audio95896 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.loaderTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at zero for each newly shown item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.supportInvalidateOptionsMenu();
        audio.showDialog(2);
    }
}
