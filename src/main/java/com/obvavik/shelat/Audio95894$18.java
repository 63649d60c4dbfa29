/*
 * Does the same work as the TrackInfo callback when no result exists: it closes dialog 3, blanks
 * artist, album, year and shoutcast, takes the title and description from the item, and opens
 * dialog 2.
 */
package com.obvavik.shelat;

// shows the track info dialog without downloaded track details
final class Audio95894$18 implements Runnable {
  final Audio95894 activity;
  final AudioItem item;

  Audio95894$18(Audio95894 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio95894.access$5300(activity);
    Audio95894.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio95894.access$5100(activity);
    activity.showingTrackInfo = true;

    // show track info dialog
    activity.showDialog(2);
  }
}
