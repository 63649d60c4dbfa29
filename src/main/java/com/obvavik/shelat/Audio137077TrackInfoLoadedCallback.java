package com.obvavik.shelat;

final class Audio137077TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio137077 this$0;
    final AudioItem val$item;

    Audio137077TrackInfoLoadedCallback(Audio137077 paramAudio137077, AudioItem paramAudioItem) {
        this.this$0 = paramAudio137077;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info the artist, album and year are cleared, so values from an earlier
        // track are not shown.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared. The title and description always come from the
        // item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
