/*
 * Resets the owner after a failed track lookup: drops dialog 3 and the pending task and track,
 * fills the track info from the item alone with the other fields blank, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio95896TrackInfoErrorRunnable implements Runnable
{

    final Audio95896 audio;
    final AudioItem item;

    Audio95896TrackInfoErrorRunnable(final Audio95896 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.loaderTask = null;
        audio.pendingTrack = null;
        audio.supportInvalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier track from carrying over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
