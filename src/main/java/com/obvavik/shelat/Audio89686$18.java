/*
 * Runnable that shows track info for one item with no looked-up data: it removes dialog 3, blanks
 * the artist, album, year and Shoutcast fields, takes title and description from the item,
 * refreshes the views and opens dialog 2.
 */
package com.obvavik.shelat;

final class Audio89686$18
  implements Runnable
{
  final Audio89686 audio;
  final AudioItem item;

  Audio89686$18(Audio89686 audio, AudioItem item)
  {
      this.audio = audio;
      this.item = item;
  }

  @Override
  public final void run()
  {
          audio.removeDialog(3);
          
          audio.resetTrackInfo();
	      audio.hideTrackInfoProgress();          

	      audio.trackInfoTitle = item.title;
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	      audio.trackInfoShoutcast = "";
	      audio.trackInfoDescription = item.description;
	      audio.updateTrackInfoViews();
	      audio.showingTrackInfo = true;
	      audio.showDialog(2);

  }
}
