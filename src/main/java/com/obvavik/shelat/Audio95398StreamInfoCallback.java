package com.obvavik.shelat;

/**
 * Download listener bound to one AudioItem.
 */
final class Audio95398StreamInfoCallback implements Downloader.DownloadListener
{

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2)
	{
		audio.showTrackInfo(audioItem, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}

	Audio95398StreamInfoCallback(Audio95398 audio95398_1, AudioItem audioitem)
	{
		audio = audio95398_1;
		audioItem = audioitem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
