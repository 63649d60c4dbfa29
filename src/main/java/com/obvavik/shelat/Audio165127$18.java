/*
 * Fallback for one AudioItem when no track details are available: it closes dialog 3, fills the
 * outer track-info fields from the item's title and description, blanks artist, album, year and
 * shoutcast, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio165127$18 implements Runnable {
  final Audio165127 outer;
final AudioItem item;

Audio165127$18(Audio165127 audio165127, AudioItem audioitem)
{
  outer = audio165127;
  item = audioitem;
}

@Override
public final void run()
{
  outer.removeDialog(3);
  Audio165127.access$5300(outer);
  Audio165127.access$5500(outer);
  outer.trackInfoTitle = item.title;
  outer.trackInfoArtist = "";
  outer.trackInfoAlbum = "";
  outer.trackInfoYear = "";
  outer.trackInfoShoutcast = "";
  outer.trackInfoDescription = item.description;
  Audio165127.access$5100(outer);
  outer.showingTrackInfo = true;
  outer.showDialog(2);
}
}
