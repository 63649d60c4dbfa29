/*
 * Receives the fetched TrackInfo for an item and closes dialog 3. It then fills the activity's
 * track info fields from the item and the result, flags the info as shown and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio95894$17 implements TrackInfoCallback {
  final Audio95894 activity;
  final AudioItem item;

  Audio95894$17(Audio95894 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }

  // callback with TrackInfo
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio95894.access$5300(activity);

    // set dialog variables
    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";

    // use the item's description
    activity.trackInfoDescription = item.description;

    Audio95894.access$5100(activity);

    activity.showingTrackInfo = true;
    Audio95894.access$5500(activity);

    // show track info dialog
    activity.showDialog(2);
  }
}
