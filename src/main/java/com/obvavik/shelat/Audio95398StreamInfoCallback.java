/*
 * Relays a stream status download for one AudioItem to Audio95398: a result goes to showTrackInfo,
 * while a missing status page or bad HTML stores the URL in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio95398StreamInfoCallback implements Downloader.DownloadListener
{

	@Override
	public final void onDownloaded(TrackInfo2 info)
	{
		audio.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url; other errors are ignored.
		if (code == StreamInfoTask2.NO_STATUS_PAGE || code == StreamInfoTask2.BAD_HTML)
		{
			audio.lastBadHtml = url;
		}
	}

	Audio95398StreamInfoCallback(Audio95398 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}
	final Audio95398 audio;
	final AudioItem audioItem;
}
