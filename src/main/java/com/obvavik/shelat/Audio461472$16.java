/*
 * Listener for a track-info download for one AudioItem: downloaded info goes to
 * Audio461472.showTrackInfo, and the raw text of some download results is kept on the owner.
 */
package com.obvavik.shelat;

final class TrackInfoDownloadListener
 implements StreamInfoTask2.DownloadListener
  {
  final Audio461472 owner;
  final AudioItem item;

  TrackInfoDownloadListener(Audio461472 audio461472, AudioItem audioitem)
    {
    owner = audio461472;
    item = audioitem;
    }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
    owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onDownloadResult(String s, int i)
    {
      // Only result codes -3 and -1 store the text in owner.lastHtml; every other code is ignored.
      if(i == -3 || i == -1)
        owner.lastHtml = s;
    }
  }
