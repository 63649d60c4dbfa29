package com.obvavik.shelat;

final class ShowTrackRunnable implements Runnable {
    final AudioPlayerActivity audio;
    private final AudioItem item;

    ShowTrackRunnable(AudioPlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as ShowTrackInfoCallback without track info: only title and description
        // come from the item.
        audio.removeDialog(3);
        audio.showLoadingMenuItem();
        audio.refreshOptionsMenu();
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.shoutcast = "";
        audio.description = item.description;
        audio.updateTrackInfoView();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
