package com.obvavik.shelat;

final class TrackLoadCallback implements StreamInfoTask2.DownloadListener {
    final AudioPlayerActivity audio;
    private final AudioItem item;

    TrackLoadCallback(AudioPlayerActivity audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onStatusMessage(String result, int responseCode) {
        // Only response codes -3 and -1 store the message; other codes leave lastErrorMessage
        // unchanged.
        boolean determinate = (responseCode == -3) || (responseCode == -1);
        if (determinate) {
            audio.lastErrorMessage = result;
        }
    }
}
