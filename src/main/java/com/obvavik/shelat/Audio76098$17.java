/*
 * Copies loaded track details for one item into the owner's trackInfo fields, applies and
 * refreshes them, then swaps dialog 3 for dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio76098 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio76098 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearLoadingState();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null, while
		// title and description always come from the item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.applyTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfo();
		this.owner.showDialog(2);
	}
}
