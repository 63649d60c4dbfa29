package com.obvavik.shelat;

//Show track info once it arrives
final class FinalTrackInfoListener implements Downloader.DownloadListener
{
	final Audio107513 activity;
	final AudioItem item;

	FinalTrackInfoListener(Audio107513 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onDownloaded(TrackInfo2 info)
	{
		activity.showTrackInfo(this.item, info);
	}

	@Override
	public void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the url; all other errors are ignored.
		if ((errorCode != StreamInfoTask2.NO_STATUS_PAGE) && (errorCode != StreamInfoTask2.BAD_HTML))
			return;
		activity.lastInfoHtml = url;
	}
}
