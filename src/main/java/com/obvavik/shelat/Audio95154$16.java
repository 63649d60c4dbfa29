/*
 * Download listener bound to one Audio95154 and AudioItem. A completed download opens the track
 * info dialog for that item, and an error with code -3 or -1 keeps its message in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio95154$16
	implements Downloader.DownloadListener
{
	final Audio95154 audio;
	final AudioItem item;
	
	Audio95154$16(Audio95154 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onDownloadError(String message, int code)
	{
		// Errors with other codes are ignored.
		if (code == -3 || code == -1)
		{
			audio.lastBadHtml = message;
		}
	}
}
