/*
 * Fallback that closes dialog 3 and shows dialog 2 for the captured item, filled with only its
 * title and link.
 */
package com.obvavik.shelat;

final class Audio137033$18 implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio137033.access$5300(owner);
		Audio137033.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Blanked so values from an earlier item are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoDetails = "";
		owner.trackInfoComment = "";
		owner.trackInfoLink = item.link;
		Audio137033.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}

	Audio137033$18(
			Audio137033 audio137033,
			AudioItem item) {
		owner = audio137033;
		this.item = item;
	}

	final Audio137033 owner;
	final AudioItem item;
}
