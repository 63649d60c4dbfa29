/*
 * Runnable that replaces the activity's track details with only the item's title and description,
 * blanking artist, album, year and shoutcast, then refreshes them and shows dialog 2.
 */
package com.obvavik.shelat;

final class ResetTrackInfoRunnable implements Runnable {
	final AudioActivity audio;
	final AudioItem item;
	ResetTrackInfoRunnable(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.dismissTrackInfo();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		// The refresh runs after every field is assigned, so it picks up the new values.
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
