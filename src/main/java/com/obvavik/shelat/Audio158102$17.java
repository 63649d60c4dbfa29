/*
 * Fills the owner's track fields from the loaded info and the item, then removes dialog 3 and
 * shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio158102$17 implements TrackInfoCallback
{
   final Audio158102 owner;
   final AudioItem item;

   Audio158102$17(final Audio158102 owner, final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(final TrackInfo info)
   {
      owner.removeDialog(3);
      owner.closeCursor();
      owner.trackTitle = item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings
      // rather than left null.
      if(info != null)
      {
         owner.trackArtist = info.artist;
         owner.trackAlbum = info.album;
         owner.trackYear = info.year;
      }
      else
      {
         owner.trackArtist = "";
         owner.trackAlbum = "";
         owner.trackYear = "";
      }
      // Shoutcast text is cleared on both branches, so no value from an earlier track stays
      // behind.
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      owner.getRadioStationCover();
      owner.showingTrackInfo = true;
      owner.finishFetchingTrackInfo();
      owner.showDialog(2);
   }
}
