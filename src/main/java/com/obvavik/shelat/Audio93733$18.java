/*
 * Shows the track-info dialog for an item without fetched details: title and description come from
 * the item, while artist, album, year and shoutcast are set empty.
 */
package com.obvavik.shelat;

final class Audio93733$18 implements Runnable {

	final Audio93733 audio;
	final AudioItem i;


	Audio93733$18(final Audio93733 audio2, final AudioItem i) {
		audio = audio2;
		this.i = i;
		}


	@Override
	public final void run() {
		audio.removeDialog(3);
      audio.showTrackInfoUiThread();
		audio.restoreThumbnail();
      audio.trackInfoTitle = i.title;
		audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = i.description;
      audio.getPrefs();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
		} // end run() //


}
