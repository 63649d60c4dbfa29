/*
 * Passes a resolved download result, with the item this listener was created for, to the owner's
 * track-info display.
 */
package com.obvavik.shelat;

final class Audio158102$16 implements Downloader.DownloadListener
{
   final Audio158102 owner;
   final AudioItem item;

   Audio158102$16(final Audio158102 owner, final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackResolved(final DownloadResult result)
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onTrackFailed(final String error, final int code)
   {
      // Only codes -3 and -1 keep the error text on the owner; any other failure code is ignored.
      if(code == -3 || code == -1)
      {
         owner.lastBadHtml = error;
      }
   }
}
