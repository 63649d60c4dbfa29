/*
 * Runnable that, on the Audio89685 activity, closes dialog 3, clears the pending loader task and
 * track-info item, refreshes the options menu, and fills the track-info fields from the item's
 * title and description with the other fields blanked, before showing dialog 2.
 */
package com.obvavik.shelat;

final class ShowTrackRunnable implements Runnable {
    final Audio89685 audio;
    private final AudioItem item;

    ShowTrackRunnable(Audio89685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as TrackInfoCallbackHandler without track info: only title and description
        // come from the item.
        audio.removeDialog(3);
        audio.loaderTask = null;
        audio.trackInfoItem = null;
        audio.supportInvalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the new text opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
