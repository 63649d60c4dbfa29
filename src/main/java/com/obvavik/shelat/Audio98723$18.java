/*
 * Runnable that fills the owner's track info fields with only the item's title and description,
 * leaving artist, album, year and shoutcast empty, then shows the dialog.
 */
package com.obvavik.shelat;

final class Audio98723$18 implements Runnable {

    final Audio98723 this$0;

    final AudioItem val$a;

    Audio98723$18(Audio98723 audio, AudioItem item) {

        this$0 = audio;
        val$a = item;

    }

    @Override
    public final void run() {

        this$0.removeDialog(3);
        Audio98723.access$5300(this$0);
        // Unlike in Audio98723$17, access$5500 runs here before the fields are set rather than
        // after showingTrackInfo.
        Audio98723.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio98723.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
