/*
 * Listener for a track-info download that hands the finished result, with the item given at
 * construction, to showTrackInfo.
 */
package com.obvavik.shelat;

final class Audio76177$16 implements StreamInfoTask2.DownloadListener
{
	final Audio76177 audio;
	final AudioItem item; 
	
	Audio76177$16(Audio76177 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final TrackInfo2 trackToGetInfoOn)
	{
		audio.showTrackInfo(item, trackToGetInfoOn);
	}
	
	@Override
	public final void onResponse(final String lastHtml, final int trackInfoResponseCode)
	{
		// Only response codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		if(trackInfoResponseCode == -3 || trackInfoResponseCode == -1)
			audio.lastBadHtml = lastHtml;
	}
}
