/*
 * Shows track info for one audio item without looked-up details. It removes dialog 3, clears
 * pending info, takes the title and description from the item, blanks the other fields and shows
 * dialog 2.
 */
package com.obvavik.shelat;

final class Audio94219$18 implements Runnable {

	Audio94219$18(final Audio94219 activity, final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearPendingTrackInfo();
		activity.refreshList();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}


	final Audio94219 activity;
	final AudioItem audioItem;
}
