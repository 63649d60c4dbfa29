/*
 * Download listener that passes the finished DownloadResult, together with its AudioItem, to the
 * activity's showTrackInfo. For the two listed status codes, it records the reported URL in
 * lastBadHtml.
 */
package com.obvavik.shelat;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio161507 activity;
	final AudioItem item;


	TrackDownloadListener(final Audio161507 _activity,
			final AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(final String url, final int downloadId)
	{
		// Remember the URL for result codes -3 and -1
		if(downloadId == -3 ||
				downloadId == -1)
		{
			activity.lastBadHtml = url;
		}
	}
}
