/*
 * Closes dialog 3 and shows dialog 2 for the item with only its title and description, blanking
 * the other track-info fields.
 */
package com.obvavik.shelat;

final class Audio141330$18 implements Runnable {
  final Audio141330 owner;
  final AudioItem item;

  Audio141330$18(Audio141330 outerInstance,
                 AudioItem item) {
    this.owner = outerInstance;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio141330.access$5300(this.owner);
    // Unlike the TrackInfo callback, this calls access$5500 before the fields are filled.
    Audio141330.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio141330.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
