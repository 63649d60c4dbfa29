/*
 * Shows dialog 2 for an item with no fetched details: it removes dialog 3, ends the loading state
 * and uses the item's title and description, with artist, album, year and shoutcast cleared.
 * Unlike the callback path, prepareTrackInfoDialog runs before the fields are filled.
 */
package com.obvavik.shelat;

final class Audio93342$18 implements Runnable
{
  final Audio93342 this$0;
  final AudioItem val$item;

  Audio93342$18(Audio93342 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissLoadingState();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
