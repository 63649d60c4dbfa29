/*
 * Receives looked-up track info for one item and shows it in the track info dialog: title and
 * description come from the item, and artist, album and year from the result, or empty strings
 * when the result is null. Dialog 3 is removed first, and showingTrackInfo is set before
 * showDialog(2).
 */
package com.obvavik.shelat;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio98695 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio98695 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio98695.access$5300(audio);

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio98695.access$5100(audio);

		audio.showingTrackInfo = true;
		Audio98695.access$5500(audio);
		audio.showDialog(2); // track info
	}
}
