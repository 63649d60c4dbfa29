/*
 * Callback that fills the activity's track-info fields from a loaded TrackInfo, or blanks artist,
 * album and year when none arrived, then refreshes the fields and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioActivity audio;
	final AudioItem item;
	TrackInfoLoadedCallback(AudioActivity audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		// A null trackInfo still leads to the dialog, showing only the item's title and
		// description.
		if (trackInfo != null) {
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast and description are set the same way whether or not trackInfo arrived.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.dismissTrackInfo();
		this.audio.showDialog(2);
	}

}
