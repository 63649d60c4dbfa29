/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description;
 * artist, album, year and shoutcast are empty.
 */
package com.obvavik.shelat;

final class Audio165126$18
  implements Runnable
{
  final Audio165126 activity;
  final AudioItem audioItem;

  Audio165126$18(Audio165126 activity, AudioItem item)
  {
    this.activity = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio165126.access$5300(this.activity);
    // Here access$5500 runs before the fields are set, whereas Audio165126$17 calls it after they
    // are set.
    Audio165126.access$5500(this.activity);
    this.activity.trackInfoTitle = audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = audioItem.description;
    Audio165126.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
