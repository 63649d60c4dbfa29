package com.obvavik.shelat;

final class Audio137077NoTrackInfoRunnable implements Runnable {
    final Audio137077 this$0;
    final AudioItem val$item;

    Audio137077NoTrackInfoRunnable(Audio137077 paramAudio137077, AudioItem paramAudioItem) {
        this.this$0 = paramAudio137077;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        // Fills the same fields as the track info callback does when it has no info. Artist,
        // album, year and Shoutcast are cleared.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
