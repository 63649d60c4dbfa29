/*
 * Download listener bound to one owner and item; each completed result is handed to the owner
 * together with that item.
 */
package com.obvavik.shelat;

final class Audio137033$16 implements Downloader.DownloadListener {
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio137033.access$3300(owner, item, result);
	}

	@Override
	public final void onHtmlRead(String seed_key, int html_version) {
		// Any other version leaves the owner's lastHtml unchanged.
		if ((html_version == -3) ||
				(html_version == -1)) {
			owner.lastHtml = seed_key;
		}
	}

	Audio137033$16(
			Audio137033 audio137033,
			AudioItem item) {
		owner = audio137033;
		this.item = item;
	}

	final Audio137033 owner;
	final AudioItem item;
}
