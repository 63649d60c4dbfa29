/*
 * Track-info callback for one AudioItem that closes dialog 3, fills the outer object's track-info
 * fields and shows dialog 2. The title and description come from the item; artist, album and year
 * come from the TrackInfo, or become empty strings when it is null.
 */
package com.obvavik.shelat;

final class Audio165127$17 implements TrackInfoCallback {
  final Audio165127 outer;
final AudioItem item;

Audio165127$17(Audio165127 audio165127, AudioItem audioitem)
{
  outer = audio165127;
  item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
  outer.removeDialog(3);
  Audio165127.access$5300(outer);
  outer.trackInfoTitle = item.title;
  if (trackinfo != null)
  {
    outer.trackInfoArtist = trackinfo.artist;
    outer.trackInfoAlbum = trackinfo.album;
    outer.trackInfoYear = trackinfo.year;
  } else
  {
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
  }
  outer.trackInfoShoutcast = "";
  outer.trackInfoDescription = item.description;
  Audio165127.access$5100(outer);
  // The flag is set before dialog 2 is shown.
  outer.showingTrackInfo = true;
  Audio165127.access$5500(outer);
  outer.showDialog(2);
}
}
