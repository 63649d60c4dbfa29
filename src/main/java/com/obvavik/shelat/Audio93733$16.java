package com.obvavik.shelat;

/**
 * Listener for item i's download. Failures with codes other than -3 and -1 are ignored.
 */
final class Audio93733$16 implements Downloader.DownloadListener {

	final Audio93733 audio;
	final AudioItem i;


	Audio93733$16(final Audio93733 audio2, final AudioItem i) {
		audio = audio2;
		this.i = i;
		}


	@Override
	public final void onDownloaded(final DownloadResult dl) {
		audio.showTrackInfo(i, dl);
		} // end onDownloaded() //


	@Override
	public final void onFailure(final String s, final int i) {
		// keeps the received text for the error codes -3 and -1
		if(i == -3 || i == -1)
			audio.lastBadHtml = s;
		} // end onFailure() //

}
