/*
 * Hands a finished track download to its owner for saving; on a failure, only error codes -3 and
 * -1 store the error HTML in the owner's lastBadHtml field.
 */
package com.obvavik.shelat;

/**
 * Listener for the download of a track 
 */
final class TrackDownloadListener implements Downloader.DownloadListener {
	final AudioItem item ;
	final Audio95151 owner ;

	TrackDownloadListener (final Audio95151 owner, final AudioItem item) {
		this.owner = owner ;
		this.item = item ;
	}

	@Override
	public final void onDownloaded (final DownloadResult result)
	{
		owner.saveDownloadedTrack(item, result) ;
	}

	@Override
	public final void onError (final String errorHtml, final int errorCode)
	{
		// Any other error code leaves lastBadHtml as it was.
		if (errorCode == -3 || 
			errorCode == -1)
			owner.lastBadHtml = errorHtml ;
	}
}
