/*
 * Handles a track info lookup for one item: closes dialog 3, clears the info thread, fills the
 * activity's track info fields, stores them and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio77652$17 implements TrackInfoCallback {
    final Audio77652 activity;
    final AudioItem item;

    Audio77652$17(final Audio77652 audio, final AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        activity.clearInfoThread();
        activity.trackInfoTitle = item.title;

        // A null result sets artist, album and year to empty strings rather than leaving earlier
        // values in place.
        if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
        }
        else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.storeTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
