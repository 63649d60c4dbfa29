/*
 * Download listener for one AudioItem: a finished download goes with that item to Audio95155, and
 * error code -3 or -1 stores the html in lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio95155$16 implements Downloader.DownloadListener
{
	final Audio95155 this$0;
	final AudioItem val$item;

	Audio95155$16(Audio95155 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onDownloadError(String html, int code)
	{
		if ((code == -3) || (code == -1))
			this.this$0.lastBadHtml = html;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio95155.access$3300(this.this$0, this.val$item, result);
	}
}
