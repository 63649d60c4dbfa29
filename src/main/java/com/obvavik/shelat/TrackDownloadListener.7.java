/*
 * Passes download events to the Audio92843 activity: a finished download is shown as track info
 * for the bound audio item, and some failures store the URL on the activity.
 */
package com.obvavik.shelat;

final class TrackDownloadListener 
implements DownloadReceiver.DownloadListener {
	private final Audio92843 activity;
	private final AudioItem audioItem;

	TrackDownloadListener(Audio92843 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult download) {
		activity.showTrackInfo(audioItem, download);
	}

	@Override
	public final void onDownloadStatus(String url, int status) {
		switch (status) {
			// Statuses -3 and -1 both set lastBadUrl; any other status is ignored.
			case -3:
			case -1: {
				//remember the URL that failed
				activity.lastBadUrl = url;
				break;
			}
			default: {
				break;
			}
		}
	}
}
