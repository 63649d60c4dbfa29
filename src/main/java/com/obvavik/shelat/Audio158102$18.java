/*
 * Shows dialog 2 for the item using only its title and description, with artist, album, year and
 * shoutcast cleared to empty strings.
 */
package com.obvavik.shelat;

final class Audio158102$18 implements Runnable
{
   final Audio158102 owner;
   final AudioItem item;

   Audio158102$18(final Audio158102 owner, final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.closeCursor();
      // Fetching is finished here before the fields are set, whereas the info callback finishes
      // after.
      owner.finishFetchingTrackInfo();
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      owner.getRadioStationCover();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
