/*
 * Runnable that opens dialog 2 for an AudioItem using only its title and description, blanking the
 * artist, album, year and shoutcast fields after removing dialog 3.
 */
package com.obvavik.shelat;

final class ShowTrackInfoRunnable
 implements Runnable
  {
  final Audio461472 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio461472 audio461472, AudioItem audioitem)
    {
    owner = audio461472;
    item = audioitem;
    }

  @Override
  public final void run()
    {
    owner.removeDialog(3);
    owner.invalidate();
    owner.closeAlertDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    }
  }
