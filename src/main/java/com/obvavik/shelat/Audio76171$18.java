/*
 * Runnable that shows dialog 2 for an item without fetched track info: only title and description
 * are set, the other fields are blanked after dialog 3 and the progress indicator are removed.
 */
package com.obvavik.shelat;

final class Audio76171$18 implements Runnable {
	final Audio76171 owner;
	final AudioItem item;

	Audio76171$18(Audio76171 audio76171, AudioItem audioitem) {
		owner = audio76171;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.updateTrackInfoView();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
