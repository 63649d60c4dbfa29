/*
 * Handles an item for which no track info is available. It clears the pending task and item, fills
 * the track fields from the item's title and description, leaves the rest blank, then removes
 * dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio153924NoTrackInfoRunnable implements Runnable {
    final Audio153924 audio;
    final AudioItem item;

    Audio153924NoTrackInfoRunnable(Audio153924 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
