/*
 * Runnable that shows track info for one audio item using only its title and description, with
 * every other field left blank.
 */
package com.obvavik.shelat;

final class Audio129264$18 implements Runnable {
    final Audio129264 this$0;
    final AudioItem val$audioItem;

    Audio129264$18(Audio129264 audio129264, AudioItem audioitem) {
        this$0 = audio129264;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Here the views are shown before the fields are filled and bound; dialog 2 opens last.
        this$0.showTrackInfoViews();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
