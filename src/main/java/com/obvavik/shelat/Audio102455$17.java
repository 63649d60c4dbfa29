/*
 * Track-info callback for one item: it removes dialog 3 and the pending completion runnable, fills
 * the activity's info fields, starts the info timer and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio102455$17 implements TrackInfoCallback {

    final Audio102455 activity;
    final AudioItem item;

    Audio102455$17(Audio102455 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.removeTrackInfoTaskCompleteRunnable();
        activity.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank; the title
        // and description come from the item in both cases.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.setTrackInfoTimer();
        activity.showingTrackInfo = true;
        activity.setMusicVolumeControl();
        activity.showDialog(2);
    }
}
