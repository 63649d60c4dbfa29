/*
 * Callback that, once track info is loaded for an AudioItem, removes dialog 3, fills the owner's
 * track-info fields from the item and the loaded info, and opens dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback
 implements TrackInfoCallback
  {
  final Audio461472 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio461472 audio461472, AudioItem audioitem)
    {
    owner = audio461472;
    item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
      owner.removeDialog(3);
      owner.invalidate();
      owner.trackInfoTitle = item.title;
      // With no info, artist, album and year are blanked, while title and description still come
      // from the item.
      if(trackinfo != null)
      {
        owner.trackInfoArtist = trackinfo.artist;
        owner.trackInfoAlbum = trackinfo.album;
        owner.trackInfoYear = trackinfo.year;
      } else
      {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showTrackInfo();
      // The flag is set after the fields are shown and before dialog 2 opens.
      owner.showingTrackInfo = true;
      owner.closeAlertDialog();
      owner.showDialog(2);
    }
  }
