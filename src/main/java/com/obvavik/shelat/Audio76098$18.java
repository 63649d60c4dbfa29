/*
 * Shows dialog 2 for an item that has no fetched details, filling in only its title and
 * description.
 */
package com.obvavik.shelat;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio76098 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio76098 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearLoadingState();
		// Unlike the loaded-info callback, refreshTrackInfo runs here before the fields are set
		// and applied.
		this.owner.refreshTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.applyTrackInfoFields();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
