/*
 * Runnable that removes dialog 3 and shows the track info dialog using only the item's title and
 * description, with artist, album, year and shoutcast fields cleared; showingTrackInfo is set
 * before showDialog.
 */
package com.obvavik.shelat;

final class TrackInfoFallbackTask implements Runnable {
	final Audio98695 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio98695 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio98695.access$5300(audio);
		Audio98695.access$5500(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio98695.access$5100(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info
	}
}
