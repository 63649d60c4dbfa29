/*
 * Passes a resolved download result for one item on to Audio77653, and stores the HTML that
 * arrives with status -1 or -3 in its lastBadHtml.
 */
package com.obvavik.shelat;

final class Audio77653$16 implements Downloader.DownloadListener {

	Audio77653$16(Audio77653 audio2,AudioItem item2) {
		audio=audio2;
		item=item2;
	}

	@Override
	public final void onItemResolved(DownloadResult result) {
		audio.onResolvedItem(item,result);
	}

	@Override
	public final void onErrorMessage(String html,int status) {
		// Remember the HTML that came with these error codes
		if (status==-3 || status==-1) audio.lastBadHtml=html;
	}

	final Audio77653 audio;
	final AudioItem item;

}
