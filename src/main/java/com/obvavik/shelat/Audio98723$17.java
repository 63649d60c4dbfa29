/*
 * Callback that fills the owning Audio98723's track info fields for one AudioItem and then shows a
 * dialog; title and description always come from the item, not from the lookup.
 */
package com.obvavik.shelat;

final class Audio98723$17 implements TrackInfoCallback {

    final Audio98723 this$0;

    final AudioItem val$a;

    Audio98723$17(Audio98723 audio, AudioItem item) {

        this$0 = audio;
        val$a = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        this$0.removeDialog(3);
        Audio98723.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio98723.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio98723.access$5500(this$0);
        this$0.showDialog(2);
    }
}
