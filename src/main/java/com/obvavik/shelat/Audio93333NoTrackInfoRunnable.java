/*
 * Shows track info for item when no details were fetched. It removes dialog 3 and clears the
 * pending task and item. It then fills title and description from item, blanks the other fields,
 * resets the scroll position and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio93333NoTrackInfoRunnable implements Runnable {
  final Audio93333 audio;
  final AudioItem item;
  
  Audio93333NoTrackInfoRunnable(Audio93333 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
      audio.removeDialog(3);
      audio.currentTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
}
