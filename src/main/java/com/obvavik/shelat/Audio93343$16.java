/*
 * Passes track info from a StreamInfoTask2 download to the Audio93343 screen for one item. It
 * keeps the returned text as lastHtml only when the result code is -3 or -1.
 */
package com.obvavik.shelat;

final class Audio93343$16 implements StreamInfoTask2.DownloadListener
{

	final Audio93343 audio;
	final AudioItem item;

	Audio93343$16(Audio93343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
	{
		audio.showTrackInfo(item, trackinfo);
	}

	@Override
    public final void onResult(String s, int i)
	{
		if(i == -3 || i == -1)
			audio.lastHtml = s;
	}

}
