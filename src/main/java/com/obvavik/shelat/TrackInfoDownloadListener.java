package com.obvavik.shelat;

/**
 * Listener for the track info download of one item
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	/** The activity to call back to */
	final Audio107514 owner;
	/** The item whose track info is downloaded */
	final AudioItem item;
	/**
	 * @param owner the activity to call back to
	 * @param item the item whose track info is downloaded
	 */
	TrackInfoDownloadListener(
		final Audio107514 owner,
		final AudioItem item
	) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Hand the downloaded info to the activity
	 */
	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		// The item given at construction is passed along, so the activity knows which item the
		// info belongs to.
		owner.showTrackInfo(
			item,
			info
		);
	}
	/**
	 * Remember the url when the status is -3 or -1
	 * @param url the url
	 * @param status the status for the url
	 */
	@Override
	public final void onUrlStatus(final String url, final int status) {
		// Only these two statuses record the url. Any other status leaves lastFailedUrl unchanged,
		// so it keeps the most recent failing url.
		if (status == -3 || status == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
