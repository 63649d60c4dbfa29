/*
 * Handles one track-info download for an AudioItem on behalf of Audio137057: it passes the result
 * to showTrackInfo and records the query in failedQuery on status -3 or -1.
 */
package com.obvavik.shelat;

final class DownloadTrackInfoListener implements Downloader.DownloadListener {
	private final Audio137057 this$0;
	final AudioItem val$a;

	DownloadTrackInfoListener(Audio137057 arg1, AudioItem var2) {
		super();
		this.this$0 = arg1;
		this.val$a = var2;
	}

	@Override
	public final void onDownloadResult(DownloadResult dt) {
		this.this$0.showTrackInfo(this.val$a, dt);
	}

	@Override
	public final void onDownloadStatus(String queryString, int httpStatusCode) {
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			this.this$0.failedQuery = queryString;
		}
	}
}
