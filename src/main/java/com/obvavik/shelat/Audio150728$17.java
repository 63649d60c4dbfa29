/*
 * Track-info callback for one AudioItem. It removes dialog 3 and fills the activity's trackInfo
 * fields from the item and the result. It then sets showingTrackInfo and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio150728$17 implements TrackInfoCallback {
    final Audio150728 activity;
    final AudioItem item;

    Audio150728$17(Audio150728 paramAudio150728, AudioItem paramAudioItem) {
        activity = paramAudio150728;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      activity.removeDialog(3);
      Audio150728.access$5300(activity);
      activity.trackInfoTitle = item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings
      // instead.
      if (paramTrackInfo != null)
      {
        activity.trackInfoArtist = paramTrackInfo.artist;
        activity.trackInfoAlbum = paramTrackInfo.album;
        activity.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio150728.access$5100(activity);
      activity.showingTrackInfo = true;
      Audio150728.access$5500(activity);
      activity.showDialog(2);
    }
}
