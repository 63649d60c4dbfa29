/*
 * A Runnable that fills outer's track-info fields from the item alone, using empty strings for
 * artist, album, year and shoutcast. It removes dialog 3, resets the fields and hides progress,
 * then populates them and shows dialog 2.
 */
package com.obvavik.shelat;

final class ShowTrackInfoTask implements Runnable {

    final Audio102380 outer;

    final AudioItem item;

    ShowTrackInfoTask(Audio102380 audio102380, AudioItem audioitem) {
        outer = audio102380;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.hideProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.populateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
