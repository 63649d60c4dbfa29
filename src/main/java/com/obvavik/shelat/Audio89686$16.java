/*
 * Download listener tied to one Audio89686 and one item: a finished download is shown as that
 * item's track info, and errors with code -3 or -1 keep their text in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio89686$16 implements Downloader.DownloadListener
{
  final Audio89686	audio;
  final AudioItem  item;
  
  Audio89686$16(Audio89686 audio, AudioItem item){
      this.audio = audio;
      this.item = item;
  }

  @Override
  public final void onComplete(DownloadResult result){
  	audio.showTrackInfo(item, result); 	
  }

  @Override
  public final void onError(String error, int errorCode){
      if (errorCode == -3 || errorCode == -1 )
      {
          audio.lastBadHtml = error;
      }
  }
}
