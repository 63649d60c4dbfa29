/*
 * Download listener bound to an Audio150728 activity and an AudioItem. It passes each track info
 * to Audio150728.access$3300 and keeps the HTML of statuses -3 and -1 in the activity's
 * lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio150728$16 implements Downloader.DownloadListener {
    final Audio150728 activity;
    final AudioItem item;

    Audio150728$16(Audio150728 paramAudio150728, AudioItem paramAudioItem) {
        activity = paramAudio150728;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
      Audio150728.access$3300(activity, item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int status) {
      if ((status == -3) || (status == -1))
        activity.lastBadHtml = html;
    }
}
