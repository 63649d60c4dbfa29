/*
 * Builds the track-info view from the item alone: closes dialog 3, clears the pending task and
 * item, uses the item's title and description with the other fields blank, resets the scroll
 * position, and shows dialog 2.
 */
package com.obvavik.shelat;

final class EmptyTrackInfoRunnable implements Runnable {

    final Audio153899 audio;
    final AudioItem item;

    EmptyTrackInfoRunnable(
            final Audio153899 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same empty track info as a null result in Audio153899TrackInfoLoadedCallback.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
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
