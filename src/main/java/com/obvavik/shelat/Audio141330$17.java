/*
 * Closes dialog 3, fills the owner's track-info fields from the item and the received TrackInfo,
 * then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio141330$17 implements TrackInfoCallback {
  final Audio141330 owner;
  final AudioItem item;

  Audio141330$17(Audio141330 outerInstance,
                 AudioItem item) {
    this.owner = outerInstance;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    Audio141330.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year blanked so no values
    // from an earlier track remain.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio141330.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio141330.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
