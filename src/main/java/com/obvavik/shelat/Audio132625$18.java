/*
 * Runnable that removes one dialog, fills the Audio132625 track fields from the captured
 * AudioItem's title and description, clears artist, album, year and comment, marks track info
 * loaded and shows another dialog.
 */
package com.obvavik.shelat;

final class Audio132625$18
  implements Runnable
{
  final Audio132625 this$0;
  final AudioItem val$item;

  Audio132625$18(Audio132625 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio132625.access$5300(this.this$0);
    Audio132625.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio132625.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
