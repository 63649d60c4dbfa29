/*
 * Callback that fills the track-info fields for one item and opens dialog 2 after removing dialog
 * 3. Title and description always come from the item; artist, album and year come from the result
 * or are blanked when it is null, and the Shoutcast field is always cleared. The views are
 * refreshed before the dialog opens.
 */
package com.obvavik.shelat;

final class Audio89686$17
  implements TrackInfoCallback
{
  final Audio89686 audio;
  final AudioItem item;

  Audio89686$17(Audio89686 audio, AudioItem item)
  {
      this.audio = audio;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
          audio.removeDialog(3);
          
          audio.resetTrackInfo();
          
          audio.trackInfoTitle = item.title;
          
          if (trackInfo != null)
          {
              audio.trackInfoArtist = trackInfo.artist;
              audio.trackInfoAlbum  = trackInfo.album;
              audio.trackInfoYear   = trackInfo.year;
          }
          else
          {
              audio.trackInfoArtist = "";
              audio.trackInfoAlbum  = "";
              audio.trackInfoYear   = "";
          }
          
          audio.trackInfoShoutcast	= "";
          audio.trackInfoDescription = item.description;
          
          audio.updateTrackInfoViews();
          
          audio.showingTrackInfo = true;
          audio.hideTrackInfoProgress();
          audio.showDialog(2);

  }
}
