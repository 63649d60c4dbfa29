/*
 * A track-info callback tied to one item. It closes dialog 3, clears the pending task and item,
 * and opens dialog 2 with title and description taken from the item, plus artist, album and year
 * from the result, which are blank when the result is null.
 */
package com.obvavik.shelat;

final class Audio136981TrackInfoCallback implements TrackInfoCallback {
	final Audio136981 owner;
	final AudioItem item;
	
	Audio136981TrackInfoCallback(Audio136981 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
