/*
 * Download listener tied to one outer Audio165127 and AudioItem: a successful download hands the
 * item and its TrackInfo2 to the outer object, and only error codes -3 and -1 keep the returned
 * HTML in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio165127$16 implements StreamInfoTask2.DownloadListener {
  final Audio165127 outer;
final AudioItem item;

Audio165127$16(Audio165127 audio165127, AudioItem audioitem)
{
  outer = audio165127;
  item = audioitem;
}

@Override
public final void onDownloaded(TrackInfo2 trackinfo)
{
  Audio165127.access$3300(outer, item, trackinfo);
}

@Override
public final void onDownloadFailed(String html, int errorCode)
{
  if (errorCode == -3 || errorCode == -1)
  {
    outer.lastBadHtml = html;
  }
}
}
