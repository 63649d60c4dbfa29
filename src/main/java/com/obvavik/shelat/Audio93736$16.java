/*
 * Forwards the finished download for one audio item to Audio93736's track-info display, and keeps
 * the response HTML for two result codes.
 */
package com.obvavik.shelat;

	final class Audio93736$16 implements Downloader.DownloadListener {

		final Audio93736 owner;
		final AudioItem item;

		Audio93736$16(Audio93736 audio93736, AudioItem audioItem) {
			owner = audio93736;
			item = audioItem;
		}

	  @Override
	  public final void onDownloaded(final DownloadResult result) {
				 
			 // Hands the result, together with the item captured at construction, to the static
			 // helper.
			 Audio93736.showTrackInfo(owner, item, result);
      
	  }

		@Override
		public final void onResponse(String html, int resultCode) {
			// Any other result code leaves lastBadHtml as it was.
			if (resultCode == -3 || resultCode == -1)
				owner.lastBadHtml = html;
		}
	  }
