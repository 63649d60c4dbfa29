/*
 * Runnable that removes dialog 3 and the completion runnable, then shows dialog 2 with only the
 * item's title and description, leaving the artist, album, year and shoutcast fields empty.
 */
package com.obvavik.shelat;

final class Audio102455$18 implements Runnable {

    final Audio102455 activity;
    final AudioItem item;

    Audio102455$18(Audio102455 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeTrackInfoTaskCompleteRunnable();
        activity.setMusicVolumeControl();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.setTrackInfoTimer();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
